package com.dortatix.framework.services.transfer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represent a TransferLinkDetails object.
 * After user select the way the transfer will take place, the details required to initialize
 *  the connection.
 * On the mobile device case those details will later be used to create a socket channel between
 *  the devices.
 * The details might contains only a partial information - depends on the way chosen to connect,
 * for example - if user wants to transfer data using bluetooth the address property will be filled,
 * password and ssid can be empty string.
 */
public class TransferLinkDetails {

    public TransferLinkConnectionType type;
    public String address;
    public int port;
    public String ssid;
    public String password;
    public String deviceName;

    public TransferLinkDetails() {
    }

    /**
     * Init object using JSONObject (expected to be in the right foramt).
     *
     * @param linkDetails
     */
    public TransferLinkDetails(JSONObject linkDetails) {
        // A missing "type" reads as 0 through optInt.
        this.type = TransferLinkConnectionType.valueOf(linkDetails.optInt("type"));

        // If "details" is missing this is null and the next line throws a NullPointerException.
        JSONObject details = linkDetails.optJSONObject("details");

        this.address = details.optString("address", null);
        // -1 marks a missing port, and toJSONObject then leaves the port out.
        this.port = details.optInt("port", -1);
        this.ssid = details.optString("ssid", null);
        this.password = details.optString("password", null);
        this.deviceName = details.optString("deviceName", null);
    }

    /**
     *
     * @return - (JSONObject) convert the object to JSON object.
     */
    public JSONObject toJSONObject() {
        JSONObject linkDetailsValues = new JSONObject();

        JSONObject details = new JSONObject();

        try {
            // A null type throws a NullPointerException here, which the JSONException catch does
            // not handle.
            linkDetailsValues.put("type", this.type.ordinal());

            // Null fields are skipped, so a round trip keeps absent values absent rather than
            // writing empty strings.
            if (address != null) {
                details.put("address", address);
            }

            if (-1 != port) {
                details.put("port", port);
            }

            if (ssid != null) {
                details.put("ssid", ssid);
            }

            if (password != null) {
                details.put("password", password);
            }

            if (deviceName != null) {
                details.put("deviceName", deviceName);
            }

            linkDetailsValues.put("details", details);
        } catch (JSONException e) {

        }

        return linkDetailsValues;
    }
}
