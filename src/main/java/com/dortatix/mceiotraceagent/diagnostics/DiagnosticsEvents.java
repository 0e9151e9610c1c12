package com.dortatix.mceiotraceagent.diagnostics;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The framework's side of a diagnostics session: an in-process bus between the caller and the test
 * screen whose DiagnosticsProxy has the same session id. Sessions are kept in a static table, so
 * any DiagnosticsEvents made for an id reaches the same test; a session ends with the test's
 * result. JSON objects pass by reference, and every event and call is delivered on the main
 * thread, in the order sent.
 */
public class DiagnosticsEvents {
    public static class DoneEvent {
        public JSONObject doneParams;
    }

    public static class SendEvent {
        public JSONObject send;
        public UUID id;
    }

    public static class PostEvent {
        public JSONObject post;
    }

    /** The handlers and the test of one session. */
    static class Session {
        final List<EventHandler> ready = new CopyOnWriteArrayList<>();
        final List<EventHandler> done = new CopyOnWriteArrayList<>();
        final List<EventHandler> send = new CopyOnWriteArrayList<>();
        volatile DiagnosticsProxy proxy;
    }

    static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

    private final int context;

    public DiagnosticsEvents(int context) {
        this.context = context;
    }

    static Session session(int context) {
        return sessions.computeIfAbsent(context, id -> new Session());
    }

    static void onMain(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }

    static void fire(final List<EventHandler> handlers, final Object event) {
        onMain(() -> {
            for (EventHandler handler : handlers) {
                handler.onEvent(event);
            }
        });
    }

    private DiagnosticsProxy test() {
        Session session = sessions.get(context);
        return session == null ? null : session.proxy;
    }

    public void OnReady(EventHandler handler) {
        session(context).ready.add(handler);
    }

    public void OnDone(EventHandler handler) {
        session(context).done.add(handler);
    }

    public void OnSend(EventHandler handler) {
        session(context).send.add(handler);
    }

    /** Posts from the test side would come here; no test posts, so there is nothing to hear. */
    public void OnPost(EventHandler handler) {
    }

    /** Starts the test with its parameters. */
    public void Start(JSONObject params) {
        DiagnosticsProxy test = test();
        if (test != null) test.start(params);
    }

    /** Sends a notification (DiagnosticsProxy.Notifications) to the running test. */
    public void Post(JSONObject post) {
        DiagnosticsProxy test = test();
        if (test != null) test.post(post);
    }

    /** Answers the question that the test sent under this id. */
    public void SendResponse(JSONObject answer, UUID id) {
        DiagnosticsProxy test = test();
        if (test != null) test.respond(answer, id);
    }
}
