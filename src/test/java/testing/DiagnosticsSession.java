package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * One diagnostic test screen run as the device service runs it: the session's handlers keep what
 * the test reports, its ready event starts it with the given parameters, and the screen is
 * launched with the sessionId extra that ActivityLauncher gives.
 */
public final class DiagnosticsSession<T extends Activity> {
    private static int nextId = 1000;

    public final int id = nextId++;
    public final DiagnosticsEvents events = new DiagnosticsEvents(id);
    /** The test's questions and other sends, in order. */
    public final List<DiagnosticsEvents.SendEvent> sent = new CopyOnWriteArrayList<>();
    public volatile JSONObject result;
    /** Every result the test reported, in order. */
    public final List<JSONObject> results = new CopyOnWriteArrayList<>();
    public T screen;
    private ActivityController<T> controller;

    /** prepare runs on the screen before it is created. */
    public static <T extends Activity> DiagnosticsSession<T> start(Class<T> type, JSONObject params, Consumer<T> prepare) {
        return start(type, params, new Bundle(), prepare);
    }

    /** With the extras that ActivityLauncher adds for this test. */
    public static <T extends Activity> DiagnosticsSession<T> start(Class<T> type, JSONObject params, Bundle extras, Consumer<T> prepare) {
        DiagnosticsSession<T> session = new DiagnosticsSession<>();
        session.events.OnReady(ready -> {
            session.events.OnDone(done -> session.results.add(session.result = ((DiagnosticsEvents.DoneEvent) done).doneParams));
            session.events.OnSend(send -> session.sent.add((DiagnosticsEvents.SendEvent) send));
            session.events.Start(params);
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtras(extras).putExtra("sessionId", session.id);
        session.controller = Robolectric.buildActivity(type, intent);
        session.screen = session.controller.get();
        prepare.accept(session.screen);
        session.controller.setup();
        Phone.surfaces(session.screen.getWindow().getDecorView());
        Phone.idleUntil(() -> true);
        return session;
    }

    /**
     * A screen whose ready event starts nothing, as when its start has not arrived yet; each result
     * it reports goes into results.
     */
    public static <T extends Activity> T unstarted(Class<T> type, List<JSONObject> results) {
        int id = nextId++;
        new DiagnosticsEvents(id).OnDone(done -> results.add(((DiagnosticsEvents.DoneEvent) done).doneParams));
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("sessionId", id)).setup().get();
    }

    /** Creates the screen that the given one started last, as Android would. */
    public static Activity launched(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Hands the screen the last intent started for it, as Android does when the screen is in front
     * and the intent says SINGLE_TOP: paused, onNewIntent, resumed.
     */
    public void newIntent() {
        controller.pause().newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).resume();
    }

    /**
     * Runs the phone until the test reported its result and closed its screen (after which its
     * threads are done with the screen's statics).
     */
    public JSONObject result() {
        Phone.idleUntil(() -> result != null && screen.isFinishing());
        return result;
    }

    /** Waits for the test's question and answers it with the option of this id. */
    public void answer(String id) throws JSONException {
        Phone.idleUntil(() -> !sent.isEmpty());
        events.SendResponse(DiagnosticsProxy.Notifications.answer(new JSONObject().put("id", id)), sent.get(sent.size() - 1).id);
    }
}
