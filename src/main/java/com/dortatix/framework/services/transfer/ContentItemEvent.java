package com.dortatix.framework.services.transfer;

import app.common.util.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represent event from ContentItem(s).
 * Event is pretty simple and basically contains 3 pieces of information -0
 * 1. An identifier of the data type
 * 2. The current status of the item
 * 3. The details of the item reported.
 *
 */
public class ContentItemEvent {

    public Transfer.SupportedTypes contentType;
    public Transfer.ContentStatus status;
    public JSONObject details;

    /**
     * Initialize the ContentItemEvent object
     *
     * @param contentType - The identifier of the event.
     * @param status - The current status of the event.
     * @param details - The details of the event - depends on the type of the event.
     */
    public ContentItemEvent(Transfer.SupportedTypes contentType,
                            Transfer.ContentStatus status,
                            JSONObject details) {
        this.contentType = contentType;
        this.status = status;
        this.details = details;
    }

    /**
     * @return - (JSONObject) - Convert the event into JSONObject
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Type and status are sent as enum ordinals, so receivers depend on the declaration
            // order of those enums.
            json.put("type", this.contentType.ordinal());
            json.put("status", this.status.ordinal());
            json.put("details", details);
        } catch (JSONException e) {
            Logger.critical("[ContentItemEvent] (toJSON) failed to parse object to json " + e);
        }
        return json;
    }

    /**
     * @return - (JSONArray) - Convert the event into JSONArray
     */
    public JSONArray toJSONArray() {
        // Gives the same object as toJSON, wrapped as the single element of an array.
        JSONArray jsonArray = new JSONArray();
        JSONObject json = new JSONObject();
        try {
            json.put("type", this.contentType.ordinal());
            json.put("status", this.status.ordinal());
            json.put("details", details);

            jsonArray.put(json);
        } catch (JSONException e) {
            Logger.critical("[ContentItemEvent] (toJSON) failed to parse object to json " + e);
        }
        return jsonArray;
    }
}
