package com.dortatix.framework.services.device.helpers.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/** The hardware features the device declares. */
public class DeviceCapabilities
{
    private static final String[][] FEATURES = {
            {"camera", PackageManager.FEATURE_CAMERA_ANY},
            {"flash", PackageManager.FEATURE_CAMERA_FLASH},
            {"frontCamera", PackageManager.FEATURE_CAMERA_FRONT},
            {"telephony", PackageManager.FEATURE_TELEPHONY},
            {"wifi", PackageManager.FEATURE_WIFI},
            {"wifiDirect", PackageManager.FEATURE_WIFI_DIRECT},
            {"bluetooth", PackageManager.FEATURE_BLUETOOTH},
            {"nfc", PackageManager.FEATURE_NFC},
            {"gps", PackageManager.FEATURE_LOCATION_GPS},
            {"microphone", PackageManager.FEATURE_MICROPHONE},
            {"fingerprint", PackageManager.FEATURE_FINGERPRINT},
            {"touchscreen", PackageManager.FEATURE_TOUCHSCREEN},
            {"usbHost", PackageManager.FEATURE_USB_HOST},
    };

    /** {name: declared} for each feature above. */
    public JSONObject GetCapabilities(Context context) throws JSONException
    {
        PackageManager pm = context.getPackageManager();
        JSONObject capabilities = new JSONObject();
        for (String[] feature : FEATURES)
        {
            capabilities.put(feature[0], pm.hasSystemFeature(feature[1]));
        }
        return capabilities;
    }
}
