package com.dortatix.framework.services.device.execute.executables;

import android.content.Context;

import com.dortatix.framework.services.device.Types;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.net.InetAddress;

import org.json.JSONObject;

/**
 * Pings one address (ICMP echo, else a TCP probe, as InetAddress.isReachable does) on its own
 * thread and resolves the promise with the round trip in milliseconds, or -1 when no answer came
 * within the timeout (seconds).
 */
public class PingTest
{
    private final short mType;
    private final Promise mPromise;
    private final String mAddress;
    private final int mTimeoutSec;

    public PingTest(short type, int context, Promise promise, Context ctx, String address, int timeout)
    {
        mType = type;
        mPromise = promise;
        mAddress = address;
        mTimeoutSec = timeout;
    }

    public boolean execute()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                long roundTrip = -1;
                try
                {
                    InetAddress address = InetAddress.getByName(mAddress);
                    long start = System.nanoTime();
                    if (address.isReachable(mTimeoutSec * 1000))
                    {
                        roundTrip = (System.nanoTime() - start) / 1000000;
                    }
                }
                catch (Exception e)
                {
                    Logger.log("[PingTest] (execute) Exception: " + e);
                }
                JSONObject result = new JSONObject();
                try
                {
                    JSONObject answer = new JSONObject();
                    answer.put("type", mType);
                    answer.put("value", roundTrip);
                    answer.put("errorCode", (roundTrip >= 0 ? Types.ErrorCode.success : Types.ErrorCode.generalError).ordinal());
                    result.put("result", answer);
                }
                catch (Exception e)
                {
                    Logger.log("[PingTest] (execute) Exception: " + e);
                }
                mPromise.resolve(result);
            }
        }).start();
        return true;
    }
}
