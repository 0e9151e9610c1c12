package app.res.ids.promise;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service's value with its error code (a Types.ErrorCode ordinal), sent as
 * {"values": [{"value": v, "errorCode": n}]}.
 */
public class ServiceResult {
    private Object value;

    /** Keeps the value and returns it with its error code in the sent form. */
    public JSONObject wrap(Object value, int errorCode) {
        this.value = value;
        JSONObject result = new JSONObject();
        try {
            result.put("values", new JSONArray().put(new JSONObject().put("value", value).put("errorCode", errorCode)));
        } catch (JSONException ignored) {
        }
        return result;
    }

    /** Reads the sent form back; a missing entry gives a null value. */
    public static ServiceResult fromJson(JSONObject json) {
        ServiceResult result = new ServiceResult();
        JSONArray values = json.optJSONArray("values");
        JSONObject first = values != null ? values.optJSONObject(0) : null;
        if (first != null) {
            result.value = first.opt("value");
        }
        return result;
    }

    public Object get() {
        return value;
    }
}
