/*
 * Serializable callback contract that receives a JSON result through onResult.
 */
package app.flow;

import java.io.Serializable;

import org.json.JSONObject;

public interface ResultCallback extends Serializable {
    public void onResult(JSONObject result);
}
