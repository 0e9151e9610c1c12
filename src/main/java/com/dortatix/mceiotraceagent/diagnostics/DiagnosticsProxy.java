package com.dortatix.mceiotraceagent.diagnostics;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The test screen's side of a diagnostics session (see DiagnosticsEvents): it reports to the
 * session's handlers and calls the test when the caller starts, cancels or answers it.
 */
public class DiagnosticsProxy {
    /** The notifications, each {"name": ..., "args": ...}. */
    public static class Notifications {
        public static boolean isAsk(JSONObject send) {
            return "ask".equals(send.optString("name"));
        }

        public static boolean isCancel(JSONObject post) {
            return "cancel".equals(post.optString("name"));
        }

        /** The answer to a question: the option chosen, {"id": ..., ...}. */
        public static JSONObject answer(JSONObject option) {
            return notification("answer", option);
        }

        public static JSONObject cancel() {
            return notification("cancel", null);
        }

        public static JSONObject cancelBackKeyPressed() {
            return notification("cancelBackKeyPressed", null);
        }

        static JSONObject notification(String name, JSONObject args) {
            JSONObject notification = new JSONObject();
            try {
                notification.put("name", name);
                notification.put("args", args);
            } catch (JSONException e) {
                // a literal name cannot fail
            }
            return notification;
        }
    }

    private final int sessionId;
    private final DiagnosticsInterface test;
    private final DiagnosticsEvents.Session session;
    private final Map<UUID, ResponseCallback> questions = new ConcurrentHashMap<>();

    public DiagnosticsProxy(int sessionId, DiagnosticsInterface test) {
        this.sessionId = sessionId;
        this.test = test;
        session = DiagnosticsEvents.session(sessionId);
        session.proxy = this;
    }

    /** The test is set up; the session's ready handlers then start it. */
    public void ready() {
        DiagnosticsEvents.fire(session.ready, null);
    }

    /** Reports the test's result, which ends the session. */
    public void done(DiagnosticsResultBuilder result) {
        DiagnosticsEvents.DoneEvent event = new DiagnosticsEvents.DoneEvent();
        event.doneParams = result.build();
        // The session ends on the main thread, after a ready event already queued (a test may
        // report right in onCreate) has let the caller register its handlers on it.
        DiagnosticsEvents.onMain(() -> DiagnosticsEvents.sessions.remove(sessionId, session));
        DiagnosticsEvents.fire(session.done, event);
    }

    /**
     * Asks the user a question; options are {"caption", "id"} objects, and the one chosen reaches
     * the callback. The context is the screen to ask it on.
     */
    public void askUser(String title, String description, String type, JSONArray options, ResponseCallback callback, Context context) {
        JSONObject args = new JSONObject();
        try {
            args.put("title", title);
            args.put("description", description);
            args.put("type", type);
            args.put("options", options);
            args.put("context", context);
        } catch (JSONException e) {
            // no value here can fail
        }
        DiagnosticsEvents.SendEvent event = new DiagnosticsEvents.SendEvent();
        event.send = Notifications.notification("ask", args);
        event.id = UUID.randomUUID();
        questions.put(event.id, callback);
        DiagnosticsEvents.fire(session.send, event);
    }

    void start(final JSONObject parameters) {
        DiagnosticsEvents.onMain(() -> test.onTestStart(parameters));
    }

    void post(JSONObject post) {
        if (Notifications.isCancel(post)) {
            DiagnosticsEvents.onMain(test::onTestCancel);
        } else if ("cancelBackKeyPressed".equals(post.optString("name"))) {
            DiagnosticsEvents.onMain(test::onTestCancelBackKey);
        }
    }

    void respond(final JSONObject answer, UUID id) {
        final ResponseCallback callback = questions.remove(id);
        if (callback != null) {
            DiagnosticsEvents.onMain(() -> callback.onResponse(answer.optJSONObject("args")));
        }
    }
}
