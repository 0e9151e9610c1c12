/*
 * Collects a JSON array that arrives as text chunks and parses it into batch when
 * writeContentItem(Context) runs. Subclasses handle the parsed items through the abstract overload
 * that takes a uuid list.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.content.Context;

import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import app.common.util.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONArrayHandler extends TransferHandler {
    public boolean isHandlingArray = true;
    public String batchStr;
    public JSONArray batch;


    public JSONArrayHandler( String batchStr) {
        super(null, null, 0L);
        this.isHandlingArray = true;
        this.batchStr         = batchStr;

    }

    /**
     * Appends the uuid string of each element to the given list and returns that same list.
     * Elements that are not objects or lack a uuid are logged and skipped, and a null batch adds
     * nothing.
     */
    public static ArrayList<String> getUUIDsFromArray(JSONArray batch, ArrayList<String> uuids) {

        for(int i = 0; batch != null && i < batch.length(); i++)
        {
            try {
                JSONObject monObj = batch.getJSONObject(i);
                uuids.add(monObj.getString("uuid"));
            }catch (Exception e)
            {
                Logger.c("[TransferLink] (getUUIDsFromArray) failed to get uuid from index: " + i + " Exception: " + e );
            }


        }

        return uuids;
    }


    public  void addChunck(String Chunck) {
        batchStr = batchStr + Chunck;

    }
    /**
     * Counts the characters of the accumulated text, not the array elements.
     */
    public int getBatchSize() {
        return  batchStr.length();
    }


    @Override
    public TransferableContentItemStatus writeContentItem(Context context) {

        TransferableContentItemStatus resStatus = TransferableContentItemStatus.GeneralError;

        try {

            // Invalid text leaves batch as an empty array and GeneralError as the result, so batch
            // is never null after this call.
            batch = new JSONArray(batchStr);
            resStatus = TransferableContentItemStatus.Ok;
        }catch (JSONException je) {
            batch = new JSONArray();
        }



        return resStatus;
    }
    public  abstract TransferableContentItemStatus writeContentItem(Context context, ArrayList<String> uuid);

}
