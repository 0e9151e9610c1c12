/*
 * Acts as a base for a test run that reports to a Promise. The constructor first builds an
 * acknowledgement Handler, inline on the main thread or posted to the main looper while the caller
 * waits on a lock. It then stores its arguments and, if the context value is non-zero and
 * APISupported allows it, calls the overridable Execute with the varargs. Subclasses report
 * through Enqueue for progress and EnqueueResult for the final result. Either can first reshape a
 * diagnostic JSON result into a fixed wrapper.
 */
package com.dortatix.framework.services.device.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.dortatix.framework.services.device.Types;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestObject
{
    public Context m_ctxContext = null;
    public boolean m_bExecuted = false;
    public int m_nContext;
    /**
     * Used as a lock and signal: when the ack handler gets a message with what -1, it sets
     * m_bExecuted and notifies on this object.
     */
    public Message m_msgExecuteNotifier = new Message();

    /**
     * Serves only as the lock for the handoff between the runnable that assigns m_handlerAck and
     * the constructor waiting for it.
     */
    public Message m_msgHandlerAssigned = new Message();
    public Handler m_handlerAck = null;
    @SuppressWarnings("unused")
    public Messenger m_msgrAck = null;

    public Promise mPromise = null;
    public short mExecuteType = 0;

    /**
     * The params are passed unchanged to Execute; with dwContext 0 the handler and messenger are
     * still built, but Execute is skipped.
     */
    public TestObject(short nExecuteType,
                      int dwContext,
                      Context ctxContext,
                      Promise promise,
                      Object ... params)
    {
        // IMP: Create this here, before any operation is performed asynchronous to this.
        Runnable rnHandlerCreation = new Runnable()
        {
            @Override
            public void run()
            {
                // The no-arg Handler binds to the looper of the thread running this runnable,
                // which is the main looper when it is posted below.
                m_handlerAck = new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        super.handleMessage(msg);
                        // Only what == -1 is acted on; any other message gets just the base
                        // handling.
                        if (msg.what == -1)
                        {
                            synchronized (m_msgExecuteNotifier)
                            {
                                try {
                                    // The flag is set inside the same lock that notify uses, so
                                    // code reading it under m_msgExecuteNotifier sees it once
                                    // woken.
                                    m_bExecuted = true;
                                    m_msgExecuteNotifier.notify();
                                } catch (Exception e) {
                                    Logger.e("TestObject Execute Exception: " + e.getClass().getSimpleName());
                                }
                            }
                        }
                    }
                };

                synchronized (m_msgHandlerAssigned)
                {
                    try {
                        m_msgHandlerAssigned.notify();
                    } catch (Exception e) {}
                }
            }
        };

        // An Activity context is assumed to mean the caller is already on the main thread, so the
        // Handler is created inline without posting; the same applies to any call made on the main thread.
        if (Activity.class.isInstance(ctxContext) || Looper.myLooper() == ctxContext.getMainLooper())
        {
            rnHandlerCreation.run();
        }

        else
        {
            new Handler(ctxContext.getMainLooper()).post(rnHandlerCreation);
        }

        // Checking for null under the lock avoids waiting forever when the posted runnable
        // finished before this point. Calls on the main thread never post, so they never wait here.
        synchronized (m_msgHandlerAssigned)
        {
            if (m_handlerAck == null)
            {
                try {
                    m_msgHandlerAssigned.wait();
                } catch (Exception e) {}
            }
        }

        // Messages sent through this Messenger reach handleMessage above on the handler's looper.
        m_msgrAck = new Messenger(m_handlerAck);
        m_ctxContext = ctxContext;
        m_nContext = dwContext;

        Message.obtain();
        mPromise = promise;
        // mPromise and mExecuteType are set before Execute runs, so an overriding Execute can read
        // them and report through Enqueue.
        mExecuteType = nExecuteType;

        // The base Execute does nothing and returns false, so a plain TestObject only sets up
        // state.
        if (m_nContext != 0 && APISupported())
        {
            Execute(params);
        }
    }

    /**
     * For {"result":"pass","extra":[{"value":"x"}]} this returns
     * {"type":"diagnosticsLibTestResult","value":{"reason":"x","result":"pass"},"errorCode":<success
     * ordinal>}. A missing or empty extra just drops reason. A missing result throws before any
     * outer key is written, so an empty object comes back.
     */
    private Object ConvertDiagnosticResultObject(Object obj)
    {
        JSONObject oJObject = new JSONObject();
        JSONArray oJExtra = null;
        JSONObject oJResult = (JSONObject)obj;
        try
        {
            JSONObject oJValue = new JSONObject();
            try
            {
                oJExtra = oJResult.getJSONArray("extra");
            } catch (Exception e) {}
            if (null != oJExtra && oJExtra.length() > 0) oJValue.put("reason", oJExtra.getJSONObject(0).getString("value"));
            String strResult = oJResult.getString("result");
            // errorCode is always the success ordinal, whatever the result string says.
            Types.ErrorCode errCode = Types.ErrorCode.success;

            oJValue.put("result", strResult);
            oJObject.put("type", "diagnosticsLibTestResult");
            oJObject.put("value", oJValue);
            oJObject.put("errorCode", errCode.ordinal());
        } catch (Exception e) {
            Logger.e("Exception in converting Object: " + e.getClass().getSimpleName());
        }

        return oJObject;
    }

    public void Enqueue(Object obj)
    {
        JSONObject oJResult = new JSONObject();
        try
        {
            oJResult.put("progress", obj);
        } catch (JSONException e) {
        } finally {
            // Called in finally, so the promise gets progress even if put fails. A null obj yields
            // an empty object, because org.json removes a key when its value is null.
            mPromise.progress(oJResult);
        }
    }

    /**
     * With bConvert true, obj must be a JSONObject in the diagnostic form; the converted wrapper
     * is then sent as progress.
     */
    public void Enqueue(boolean bConvert, Object obj)
    {
        if (bConvert)
        {
            obj = ConvertDiagnosticResultObject(obj);
        }
        Enqueue(obj);
    }

    public void EnqueueResult(Object obj)
    {
        JSONObject oJResult = new JSONObject();
        try
        {
            oJResult.put("result", obj);
        } catch (JSONException e) {
        } finally {
            // Same wrapping as Enqueue, but delivered through the promise's result channel instead
            // of progress.
            mPromise.result(oJResult);
        }
    }

    public void EnqueueResult(boolean bConvert, Object obj)
    {
        if (bConvert)
        {
            obj = ConvertDiagnosticResultObject(obj);
        }
        EnqueueResult(obj);
    }

    /**
     * Subclasses override this to run the test with the constructor's varargs; the constructor
     * ignores the return value.
     */
    public boolean Execute(Object ... params)
    {
        return false;
    }

    /**
     * Subclasses return false here to keep the constructor from calling Execute.
     */
    public boolean APISupported()
    {
        return true;
    }
}
