/*
 * Holds one optional listener and forwards each JSON result to it; dispatch does nothing until a
 * listener is set.
 */
package app.flow;

import java.io.Serializable;

import org.json.JSONObject;

public class CallbackPromise implements Serializable {
    public JsonListener callback = null;

    public void setCallback(JsonListener cb) {
        this.callback = cb;
    };
    public void dispatch(JSONObject result) {
        if (this.callback != null) {
            this.callback.onResult(result);
        }
    }
}
