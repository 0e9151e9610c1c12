/*
 * Turns the device Bluetooth adapter on or off and reports the outcome through an optional
 * callback. The toggle first tries the default adapter, then the adapter from BluetoothManager. If
 * both refuse, it asks the user through a system request started via ActivityForResult, whose
 * result code becomes the callback value. On Android 12 and later, a missing BLUETOOTH_CONNECT
 * permission fails at once. One shared instance is created lazily.
 */
package com.dortatix.diagnostics.Connectivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dortatix.diagnostics.ActivityForResult;

import app.common.util.log.Logger;

public class BluetoothHandler
{
    // Singleton pattern
    public static BluetoothHandler mInstance = null;
    public Context mContext = null;

    public BluetoothHandler(Context context)
    {
        mContext= context;
    }
    public static BluetoothHandler getInstance(Context context)
    {
        // Created on first call only. The context from that first call is kept, and contexts
        // passed later are ignored.
        if (mInstance == null)
        {
            mInstance = new BluetoothHandler(context);
        }
        return mInstance;
    }

    public static abstract class BluetoothResultCallback {
        public abstract void onResult(boolean status);
    }

    public boolean getBluetoothState()
    {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    @SuppressLint("MissingPermission")
    public void setBluetoothState(boolean on, final BluetoothResultCallback bluetoothResultCallback)
    {
        // The callback gets false here, and the method returns before the toggle attempt below.
        // The callback is then called only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Logger.c("[BluetoothHandler] (setBluetoothState) missing BLUETOOTH_CONNECT permission");
            if (bluetoothResultCallback != null)
            {
                bluetoothResultCallback.onResult(false);
            }
            return;
        }

        // Enable/Disable the bluetooth
        try {
            boolean[] bRes = new boolean[1];

            // enable() or disable() is chosen by the on flag. A false return sends control into
            // the retries below.
            bRes[0] = on?BluetoothAdapter.getDefaultAdapter().enable():BluetoothAdapter.getDefaultAdapter().disable();

            // If bRes=false - retry through the BluetoothManager adapter, then ask the user
            if(bRes[0] == false)
            {
                final BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                bRes[0] = on?mBluetoothAdapter.enable():mBluetoothAdapter.disable();

                if(bRes[0] == false) {
                    // Requests enabling with the platform action when on is true. Otherwise it
                    // uses a literal disable-request action string.
                    Intent enableBtIntent = new Intent(on?BluetoothAdapter.ACTION_REQUEST_ENABLE:"android.bluetooth.adapter.action.REQUEST_DISABLE");

                    ActivityForResult.startActivityForResult(mContext, enableBtIntent, new ActivityForResult.ActivityResultRunnable() {
                        @Override
                        public void run(int resultCode, Intent data) {
                            if (bluetoothResultCallback != null) {
                                // RESULT_OK maps to true. Any other code, including
                                // ACTIVITY_NOT_FOUND (-2) when no handler exists, maps to false.
                                bluetoothResultCallback.onResult(Activity.RESULT_OK == resultCode);
                            }
                        }
                    });
                    // Returns here so the immediate true callback below is not fired. The callback
                    // instead arrives later from the user's answer.
                    return;
                }
            }
            if (bluetoothResultCallback != null)
            {
                bluetoothResultCallback.onResult(true);
            }
        }
        catch (Exception e) {
            // When an exception is thrown, only this log entry is written and the callback is not
            // invoked.
            Logger.c("[BluetoothHandler] (setBluetoothState) Exception: " + e);
        }

    }
}
