package com.dortatix.framework.services.host;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used by Host service to wrap framework info
 * and can produce JSON representation of it
 */
public class FrameworkInfo {
    /**
     * Fields are public and filled in by Host during initialization; any left unset stays null.
     */
    public String name;
    public String version;
    public String frameworkId;

    /**
     * Produces JSON object based on this class' fields
     *
     * @return frameworkInfo JSONObject
     */
    public JSONObject toJSON() {
        // A JSON object is always returned, even if building it fails, so callers never receive
        // null.
        JSONObject frameworkInfo = new JSONObject();
        try {
            frameworkInfo.put("name", name);
            frameworkInfo.put("version", version);
            frameworkInfo.put("frameworkId", frameworkId);
        } catch (JSONException e) {
            // On failure the object may hold only the fields put before the exception.
            Logger.log(MessageFormatter.appendAndBuild(e, MessageFormatter.newBuilder("Error building json: ")));
        }
        return frameworkInfo;
    }
}
