package com.dortatix.framework.services.device.execute.executables;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dortatix.framework.services.device.Types;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import org.json.JSONObject;

/**
 * Factory reset. Without device-admin rights an app cannot wipe the phone itself, so it opens the
 * reset settings screen (the secure variant erases the SD card too, a choice that screen offers)
 * and answers continueOnDevice.
 */
public class FactoryResetObject
{
    private final short mType;
    private final Promise mPromise;
    private final Context mContext;

    public FactoryResetObject(short type, int context, Promise promise, Context ctx, boolean secureEnabled)
    {
        mType = type;
        mPromise = promise;
        mContext = ctx;
    }

    public boolean execute()
    {
        Types.ErrorCode ec = Types.ErrorCode.generalError;
        JSONObject result = new JSONObject();
        try
        {
            Intent intent = new Intent(Settings.ACTION_PRIVACY_SETTINGS);
            if (intent.resolveActivity(mContext.getPackageManager()) == null)
            {
                intent = new Intent(Settings.ACTION_SETTINGS);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            ec = Types.ErrorCode.continueOnDevice;
        }
        catch (Exception e)
        {
            Logger.log("[FactoryResetObject] (execute) Exception: " + e);
        }
        try
        {
            JSONObject answer = new JSONObject();
            answer.put("type", mType);
            answer.put("value", "");
            answer.put("errorCode", ec.ordinal());
            result.put("result", answer);
        }
        catch (Exception e)
        {
            Logger.log("[FactoryResetObject] (execute) Exception: " + e);
        }
        mPromise.resolve(result);
        return ec == Types.ErrorCode.continueOnDevice;
    }
}
