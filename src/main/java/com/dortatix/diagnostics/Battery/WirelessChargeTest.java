/*
 * Runs a wireless-charging check as a diagnostics activity. The test passes when the battery
 * broadcast reports a wireless power source, and fails as a timeout after the configured number of
 * seconds. internalOnTestStart fills the texts from the JSON parameters, falling back to string
 * resources. It then registers the battery receiver, schedules the timeout on a single-thread
 * executor and arms a one-shot hint toast. Whichever path ends the test reports to
 * mDiagnosticsProxy, then cleanup stops the executor, the toast timer and the receiver before
 * finish.
 */
package com.dortatix.diagnostics.Battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.graphics.svg.SvgDrawable;
import app.common.util.log.Logger;
import app.text.format.helpers.MessageFormatter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WirelessChargeTest extends TestLibraryActivity
{

    public TextView header;
    public TextView mTextStatus;
    public Context ctx;
    /**
     * Single-thread scheduler created in internalOnTestStart that runs only testTimeout; it stays
     * null until the test starts, so cleanup checks it.
     */
    public ScheduledExecutorService testTimer;
    public String toastMessage;
    /**
     * Five-second one-shot timer from toastInDelay; the receiver and cleanup both cancel it so the
     * hint doesn't appear after a result.
     */
    public CountDownTimer toastTimer;

    /**
     * ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state right after
     * registering, and a device already lying on a wireless charger passes at once. Wired power or
     * no power (EXTRA_PLUGGED 0, or -1 when the extra is absent) is ignored and the test keeps
     * waiting.
     */
    public BroadcastReceiver actionBatteryChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
            {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)
                {
                    if (toastTimer != null)
                    {
                        toastTimer.cancel();
                    }
                    internalTestDone(true,false);
                }
            }
        }
    };


    /**
     * Runs on the testTimer thread and posts the failure to the UI thread, so the result, cleanup
     * and finish happen there, as they do on the receiver path.
     */
    public Runnable testTimeout = new MCERunnable(mThrowableHandler)
    {
        @Override
        public void mce_run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    internalTestDone(false,true);
                }
            });
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);

        ctx = this;


        header = (TextView) findViewById(R.id.generic_text_header);

        Typeface fontTypeface = m_ResourceLoader.LoadFont("SEGOEUI.TTF");

        header.setTypeface(fontTypeface);

        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);

        try
        {
            ImageView img = (ImageView) findViewById(R.id.generic_icon);

            SvgDrawable image = m_ResourceLoader.GetSVGResourceFromDevice("iconbattery.svg");
            img.setImageDrawable(image.getDrawable());

            ImageView bgImg = findViewById(R.id.generic_image_full);
            Drawable bg = m_ResourceLoader.GetDrawableResourceFromDevice("HW_wireless_charge.png");
            bgImg.setImageDrawable(bg);
        }
        catch (Exception e)
        {
            Logger.log(MessageFormatter.format("Failed to get test image ", e));
        }
        mDiagnosticsProxy.ready();
    }

    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Leaving the app ends the test as ABORTED with m_cancelMsg instead of letting it run
        // until the timeout.
        internalOnTestCancel();
    }

    private void toastInDelay()
    {
        // The interval equals the total, so onTick does nothing and onFinish shows the toast once,
        // 5 s after the test starts, unless it was cancelled first.
        toastTimer = new CountDownTimer(5000, 5000)
        {
            public void onTick(long millisUntilFinished)
            {
            }

            public void onFinish()
            {
                Toast.makeText(ctx, toastMessage,
                        Toast.LENGTH_LONG).show();

            }
        };

        toastTimer.start();
    }


    public void cleanup()
    {
        if (testTimer != null)
        {
            testTimer.shutdownNow();
        }

        if (toastTimer != null)
        {
            toastTimer.cancel();
        }

        try
        {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example when the user leaves before internalOnTestStart; the catch
            // lets cleanup finish.
            ctx.unregisterReceiver(actionBatteryChanged);
        }
        catch (Exception e)
        {
            Logger.log(MessageFormatter.format("Failed to unregister broadcastReceiver ", e));
        }
    }


    @Override
    public void internalOnTestCancel()
    {
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        cleanup();
        finish();
    }

    @Override
    public void internalTestDone(boolean success, boolean isTimeOut)
    {
        DiagnosticsProxy dp = mDiagnosticsProxy;
        DiagnosticsResultBuilder reason =  new DiagnosticsResultBuilder();
        if (success)
        {
            dp.done(reason.result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
        }
        else
        {
            // In this class only testTimeout reports a failure, and it passes isTimeOut true, so
            // the reason is Timeout.
            dp.done(reason.result(DiagnosticsResultBuilder.Results.FAIL).reason(isTimeOut ? "Timeout" : "Test Failed"));
        }
        cleanup();
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject jsonObject)
    {
        // Seconds before failing; this stays 15 when the JSON has no int timeout, because getInt
        // throws for a missing or non-numeric value.
        int timeOut = 15;

        try
        {
            header.setText(jsonObject.getString("testTitle"));
        }
        catch (JSONException e)
        {
            header.setText(R.string.wireless_charging_title);
            Logger.log("Failed to get testTitle text");
        }

        try
        {
            mTextStatus.setText(jsonObject.getString("testInstructions"));
        }
        catch (JSONException e)
        {
            mTextStatus.setText(R.string.wireless_charging_instructions);
            Logger.log("Failed to get testInstructions text");
        }

        try
        {
            toastMessage = jsonObject.getString("toastMessage");
        }
        catch (JSONException e)
        {
            toastMessage = getString(R.string.wireless_charging_toast);
            Logger.log("Failed to get toastMessage text");
        }

        testTimer = Executors.newSingleThreadScheduledExecutor();

        try
        {
            timeOut = jsonObject.getInt("timeout");
        }
        catch (JSONException e)
        {
            Logger.log(MessageFormatter.format("Failed to get timeout value ", e));
        }

        // With the default, a wireless plug reported within 15 s of this point passes; after that,
        // testTimeout fails the test.
        ctx.registerReceiver(actionBatteryChanged, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        testTimer.schedule(testTimeout, timeOut, TimeUnit.SECONDS);

        toastInDelay();
    }

}
