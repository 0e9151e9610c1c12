package app.res.ids.promise;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The framework's one promise. It settles once: the first resolve or reject wins and later ones
 * are ignored. Beside the result it carries two repeatable channels that never mix: events, from a
 * service to its caller, and notifications, from the caller to the service. Events or
 * notifications sent before any listener of their channel exists are kept and handed to the first
 * one. A listener added after the promise settled runs at once. Listeners run on the thread that
 * settles or sends.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Promise {

    public interface TriggerListener<T> {
        void onTrigger(T data);
    }

    public interface ChainListener {
        Promise onTrigger(Object data);
    }

    private static final int PENDING = 0;
    private static final int RESOLVED = 1;
    private static final int REJECTED = 2;

    private int state = PENDING;
    private Object value;
    private final List<TriggerListener> resolveListeners = new ArrayList<>();
    private final List<TriggerListener> rejectListeners = new ArrayList<>();
    private final Channel events = new Channel();
    private final Channel notifications = new Channel();
    // Trigger listeners hear the caller's notifications and this promise's own trigger() calls.
    private final List<TriggerListener> triggerListeners = new ArrayList<>();

    private static final class Channel {
        final List<TriggerListener> listeners = new ArrayList<>();
        final List<Object> pending = new ArrayList<>();
    }

    public static Promise resolved(Object value) {
        return new Promise().resolve(value);
    }

    public static Promise rejected(Object value) {
        return new Promise().reject(value);
    }

    public static Promise of(Object value) {
        return resolved(value);
    }

    /**
     * Resolves with the results in input order once every promise resolved, or rejects with the
     * first rejection. A null slot counts as resolved with null; no promises resolve at once.
     */
    public static Promise all(final Promise... promises) {
        final Promise result = new Promise();
        final Object[] values = new Object[promises.length];
        final int[] left = {promises.length};
        if (promises.length == 0) {
            return result.resolve(values);
        }
        for (int i = 0; i < promises.length; i++) {
            final int index = i;
            Promise promise = promises[i] != null ? promises[i] : resolved(null);
            promise.onDone(data -> {
                boolean last;
                synchronized (values) {
                    values[index] = data;
                    last = --left[0] == 0;
                }
                if (last) {
                    result.resolve(values);
                }
            });
            promise.onFail(result::reject);
        }
        return result;
    }

    public Promise resolve(Object data) {
        return settle(RESOLVED, data);
    }

    public Promise reject(Object data) {
        return settle(REJECTED, data);
    }

    public Promise fail(Object data) {
        return reject(data);
    }

    public Promise result(Object data) {
        return resolve(data);
    }

    private Promise settle(int newState, Object data) {
        List<TriggerListener> listeners;
        synchronized (this) {
            if (state != PENDING) {
                return this;
            }
            state = newState;
            value = data;
            listeners = new ArrayList<>(newState == RESOLVED ? resolveListeners : rejectListeners);
            resolveListeners.clear();
            rejectListeners.clear();
        }
        for (TriggerListener listener : listeners) {
            listener.onTrigger(data);
        }
        return this;
    }

    private Promise whenSettled(int wanted, TriggerListener listener) {
        boolean now;
        Object data;
        synchronized (this) {
            now = state == wanted;
            data = value;
            if (state == PENDING) {
                (wanted == RESOLVED ? resolveListeners : rejectListeners).add(listener);
            }
        }
        if (now) {
            listener.onTrigger(data);
        }
        return this;
    }

    public Promise then(TriggerListener listener) {
        return whenSettled(RESOLVED, listener);
    }

    public Promise onDone(TriggerListener listener) {
        return then(listener);
    }

    public Promise done(TriggerListener listener) {
        return then(listener);
    }

    public Promise onResolve(TriggerListener listener) {
        return then(listener);
    }

    public Promise onSuccess(TriggerListener listener) {
        return then(listener);
    }

    public Promise addSuccessListener(TriggerListener listener) {
        return then(listener);
    }

    public Promise addResolveListener(TriggerListener listener) {
        return then(listener);
    }

    public Promise ifPresent(TriggerListener listener) {
        return then(listener);
    }

    public Promise onFinish(TriggerListener listener) {
        return then(listener);
    }

    public Promise onFail(TriggerListener listener) {
        return whenSettled(REJECTED, listener);
    }

    public Promise catchError(TriggerListener listener) {
        return onFail(listener);
    }

    public Promise onReject(TriggerListener listener) {
        return onFail(listener);
    }

    public Promise onFailure(TriggerListener listener) {
        return onFail(listener);
    }

    public Promise addFailureListener(TriggerListener listener) {
        return onFail(listener);
    }

    public Promise ifAbsent(TriggerListener listener) {
        return onFail(listener);
    }

    private Promise send(Channel channel, Object data) {
        List<TriggerListener> listeners;
        synchronized (this) {
            if (channel.listeners.isEmpty()) {
                channel.pending.add(data);
            }
            listeners = new ArrayList<>(channel.listeners);
        }
        for (TriggerListener listener : listeners) {
            listener.onTrigger(data);
        }
        return this;
    }

    private Promise listen(Channel channel, TriggerListener listener) {
        List<Object> replay;
        synchronized (this) {
            channel.listeners.add(listener);
            replay = new ArrayList<>(channel.pending);
            channel.pending.clear();
        }
        for (Object data : replay) {
            listener.onTrigger(data);
        }
        return this;
    }

    /** An event from the service to its caller. */
    public Promise emit(Object data) {
        return send(events, data);
    }

    public Promise emitEvent(Object data) {
        return emit(data);
    }

    public Promise notifyProgress(Object data) {
        return emit(data);
    }

    public Promise update(Object data) {
        return emit(data);
    }

    public Promise post(Object data) {
        return emit(data);
    }

    public Promise progress(Object data) {
        return emit(data);
    }

    /** An event to the caller that this promise's trigger listeners hear too. */
    public Promise trigger(Object data) {
        List<TriggerListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(triggerListeners);
        }
        for (TriggerListener listener : listeners) {
            listener.onTrigger(data);
        }
        return emit(data);
    }

    public Promise onEvent(TriggerListener listener) {
        return listen(events, listener);
    }

    public Promise onProgress(TriggerListener listener) {
        return onEvent(listener);
    }

    public Promise onUpdate(TriggerListener listener) {
        return onEvent(listener);
    }

    public Promise onNext(TriggerListener listener) {
        return onEvent(listener);
    }

    /** Listens to the result and to every event. */
    public Promise addListener(TriggerListener listener) {
        then(listener);
        return onEvent(listener);
    }

    /** A notification from the caller to the service. */
    public Promise notify(Object data) {
        return send(notifications, data);
    }

    public Promise signal(Object data) {
        return notify(data);
    }

    public Promise onNotification(TriggerListener listener) {
        return listen(notifications, listener);
    }

    public Promise addNotificationListener(TriggerListener listener) {
        return onNotification(listener);
    }

    public Promise onSignal(TriggerListener listener) {
        return onNotification(listener);
    }

    public Promise addCompleteListener(TriggerListener listener) {
        return onNotification(listener);
    }

    public Promise setTriggerListener(TriggerListener listener) {
        synchronized (this) {
            triggerListeners.add(listener);
        }
        return onNotification(listener);
    }

    public Promise addTriggerListener(TriggerListener listener) {
        return setTriggerListener(listener);
    }

    /**
     * Runs the listener once this promise settles, resolved or rejected, and follows the promise
     * that it returns.
     */
    public Promise chain(final ChainListener listener) {
        final Promise next = new Promise();
        TriggerListener link = data -> {
            Promise promise = listener.onTrigger(data);
            if (promise == null) {
                next.resolve(null);
            } else {
                promise.onDone(next::resolve);
                promise.onFail(next::reject);
            }
        };
        then(link);
        onFail(link);
        return next;
    }

    /** Nothing to start: a promise runs as soon as it is made. */
    public Promise execute() {
        return this;
    }

    /** The event {"name": name, "data": data}. */
    public Promise emit(String name, Object data) {
        JSONObject event = new JSONObject();
        try {
            event.put("name", name).put("data", data);
        } catch (JSONException e) {
            // Only a non-finite number is refused; it stays out of the event.
        }
        return emit(event);
    }
}
