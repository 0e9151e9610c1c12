package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dortatix.diagnostics.Battery.BatteryLevelTest;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.DiagnosticsSession;
import testing.Phone;

/** The test frame, through the battery level screen. */
@RunWith(RobolectricTestRunner.class)
public class TestLibraryActivityTest {
    @Before
    public void setUp() {
        Phone.reset();
    }

    /** Sets the battery level that the sticky battery broadcast reports, out of 100. */
    public static void battery(int level) {
        Intent status = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(status);
    }

    static DiagnosticsSession<BatteryLevelTest> run(String params, Consumer<BatteryLevelTest> prepare) throws Exception {
        return DiagnosticsSession.start(BatteryLevelTest.class, new JSONObject(params), prepare);
    }

    @Test
    public void screenStartsWithTheBusParametersAndItsResultReachesTheDoneHandlers() throws Exception {
        battery(80);
        DiagnosticsSession<BatteryLevelTest> test = run("{'testTitle': 'Charge check', 'testParam01': 50, 'showFooter': false}",
                screen -> screen.m_timeToStartTesting = 1);
        assertEquals(test.id, test.screen.m_nSessionID);
        assertEquals("Charge check", ((TextView) test.screen.findViewById(R.id.generic_text_header_sec)).getText().toString());
        assertEquals(View.INVISIBLE, test.screen.findViewById(R.id.layout_btns).getVisibility());

        JSONObject result = test.result();
        assertEquals("pass", result.getString("result"));
        assertEquals("Test Success", result.getString("reason"));
        assertEquals("80", result.getString("Extra"));
        assertTrue(test.screen.isFinishing());
    }

    @Test
    public void questionReachesTheSendHandlersAndTheAnswerReachesItsCallback() throws Exception {
        battery(80);
        DiagnosticsSession<BatteryLevelTest> test = run("{}", screen -> { });
        JSONArray options = new JSONArray("[{'caption': 'Yes', 'id': '1'}, {'caption': 'No', 'id': '2'}]");
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        test.screen.mDiagnosticsProxy.askUser("Heard it?", "Did the sound play?", "normal", options, response -> {
            thread.set(Thread.currentThread());
            answer.set(response);
        }, test.screen);
        Phone.idleUntil(() -> !test.sent.isEmpty());

        DiagnosticsEvents.SendEvent question = test.sent.get(0);
        assertTrue(DiagnosticsProxy.Notifications.isAsk(question.send));
        JSONObject args = question.send.getJSONObject("args");
        assertEquals("Heard it?", args.getString("title"));
        assertEquals("Did the sound play?", args.getString("description"));
        assertSame(options, args.getJSONArray("options"));
        assertSame(test.screen, args.get("context"));

        new DiagnosticsEvents(test.id).SendResponse(DiagnosticsProxy.Notifications.answer(options.getJSONObject(1)), question.id);
        Phone.idleUntil(() -> answer.get() != null);
        assertEquals("2", answer.get().getString("id"));
        assertSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void cancelSkipAbortAndBackKeyEndTheTest() throws Exception {
        battery(80);
        DiagnosticsSession<BatteryLevelTest> cancelled = run("{}", screen -> { });
        new DiagnosticsEvents(cancelled.id).Post(DiagnosticsProxy.Notifications.cancel());
        assertEquals("aborted", cancelled.result().getString("result"));
        assertTrue(cancelled.screen.isFinishing());

        DiagnosticsSession<BatteryLevelTest> backKeyPosted = run("{}", screen -> { });
        new DiagnosticsEvents(backKeyPosted.id).Post(DiagnosticsProxy.Notifications.cancelBackKeyPressed());
        assertEquals("Back key pressed", backKeyPosted.result().getString("reason"));

        DiagnosticsSession<BatteryLevelTest> skipped = run("{}", screen -> { });
        skipped.screen.findViewById(R.id.btn_diagnostics_skip).performClick();
        assertEquals("aborted", skipped.result().getString("result"));
        assertTrue(skipped.screen.isFinishing());

        DiagnosticsSession<BatteryLevelTest> aborted = run("{}", screen -> { });
        aborted.screen.findViewById(R.id.btn_diagnostics_abort).performClick();
        assertEquals("AbortAll", aborted.result().getString("reason"));
        assertTrue(aborted.screen.isFinishing());

        DiagnosticsSession<BatteryLevelTest> backKey = run("{}", screen -> { });
        backKey.screen.onBackPressed();
        assertEquals("aborted", backKey.result().getString("result"));
        assertEquals("Back key pressed", backKey.result().getString("reason"));
    }

    @Test
    public void throwableInsideTheTestsRunnableEndsItWithTestError() throws Exception {
        // No battery status at all: the level check throws on its scheduler thread.
        DiagnosticsSession<BatteryLevelTest> test = run("{}", screen -> screen.m_timeToStartTesting = 1);
        assertEquals("canceled", test.result().getString("result"));
        assertEquals("Test Error", test.result().getString("reason"));
        assertTrue(test.screen.isFinishing());

        new MCERunnable(null) {
            @Override
            public void mce_run() {
                throw new IllegalStateException("no handler to tell");
            }
        }.run();
    }
}
