package app.sdk.ids.task;

import android.content.Context;

import com.dortatix.framework.kernel.ServiceManager;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Carries requests to the framework's services and their replies back.
 * <p>
 * A request {"id": "1", "service": "host", "command": 0, "arguments": {...}} calls that command of
 * that service. Each reply goes to {@link #dispatchToPage} as {"id": "1", "type": "done" | "error" |
 * "event", "result": ...}, where result is what the service answered. A request {"id": "1",
 * "notification": {...}} hands the notification to the running call with that id. A request that
 * is not JSON is dropped.
 */
public abstract class ContextAwareTask {
    public Context context;
    /** The calls still running, by request id. */
    public final Map<String, Promise> calls = new ConcurrentHashMap<>();

    public ContextAwareTask(Context context) {
        this.context = context;
    }

    public abstract void dispatchToPage(JSONObject reply);

    public void request(String data) {
        final JSONObject request;
        try {
            request = new JSONObject(data);
        } catch (Exception e) {
            Logger.error("[ContextAwareTask] (request) dropped, not JSON: " + data);
            return;
        }
        final String id = request.optString("id");
        JSONObject notification = request.optJSONObject("notification");
        if (notification != null) {
            Promise call = calls.get(id);
            if (call != null) {
                call.notify(notification);
            }
            return;
        }
        JSONObject arguments = request.optJSONObject("arguments");
        Promise call = ServiceManager.serviceCall(request.optString("service"), request.optInt("command", -1),
                arguments != null ? arguments.toString() : "{}");
        calls.put(id, call);
        call.onEvent(result -> reply(id, "event", result));
        call.onDone(result -> {
            calls.remove(id);
            reply(id, "done", result);
        });
        call.onFail(result -> {
            calls.remove(id);
            reply(id, "error", result);
        });
    }

    private void reply(String id, String type, Object result) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("id", id);
            reply.put("type", type);
            // Services answer {"serviceResponse": value} as text.
            try {
                JSONObject parsed = new JSONObject(String.valueOf(result));
                reply.put("result", parsed.has("serviceResponse") ? parsed.opt("serviceResponse") : parsed);
            } catch (Exception notWrapped) {
                reply.put("result", result);
            }
        } catch (Exception ignored) {
        }
        dispatchToPage(reply);
    }
}
