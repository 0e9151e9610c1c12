/*
 * Maps one diagnostics test identifier to the activity that runs it, and starts that activity,
 * entirely inside the ActivityLauncher constructor, so creating an instance is itself the launch.
 * The switch picks the activity class and builds an explicit Intent against the application
 * context. It adds test-specific extras such as a camera selector or a pair of bounds, and for
 * camera-based tests it picks between two activity variants by API level. After the switch, shared
 * launch flags and the session id are put on whichever intent was built. The start is then
 * attempted, and any exception is logged rather than thrown.
 */
package com.dortatix.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dortatix.diagnostics.AudioTests.EarphonesNew;
import com.dortatix.diagnostics.AudioTests.Earpiece;
import com.dortatix.diagnostics.AudioTests.HeadsetTest;
import com.dortatix.diagnostics.AudioTests.LoudSpeakerTest;
import com.dortatix.diagnostics.AudioTests.MicrophoneTest;
import com.dortatix.diagnostics.AudioTests.SpeechRecognition;
import com.dortatix.diagnostics.AudioTests.VibrationTest;
import com.dortatix.diagnostics.Battery.ACChargingTest;
import com.dortatix.diagnostics.Battery.BatteryDrainTestOD;
import com.dortatix.diagnostics.Battery.BatteryHealthTest;
import com.dortatix.diagnostics.Battery.BatteryLevelTest;
import com.dortatix.diagnostics.Battery.BatteryTempertureTest;
import com.dortatix.diagnostics.Battery.BatteryUsbCharging;
import com.dortatix.diagnostics.Battery.BatteryVoltageTest;
import com.dortatix.diagnostics.Battery.WirelessChargeTest;
import com.dortatix.diagnostics.Camera.CameraFlashTest;
import com.dortatix.diagnostics.Camera.CameraFlashTest2;
import com.dortatix.diagnostics.Camera.CameraPictureTest;
import com.dortatix.diagnostics.Camera.CameraPictureTest2;
import com.dortatix.diagnostics.Camera.CameraVideoTest;
import com.dortatix.diagnostics.Camera.CameraVideoTest2;
import com.dortatix.diagnostics.Camera.FaceDetectorTest;
import com.dortatix.diagnostics.Camera.FaceDetectorTest2;
import com.dortatix.diagnostics.Connectivity.Baseband_Qualification;
import com.dortatix.diagnostics.Connectivity.BluetoothTest;
import com.dortatix.diagnostics.Connectivity.DataConnectivityTest;
import com.dortatix.diagnostics.Connectivity.GPS_STATUS;
import com.dortatix.diagnostics.Connectivity.NFCStatusActivity;
import com.dortatix.diagnostics.Connectivity.NFCTest;
import com.dortatix.diagnostics.Connectivity.SignalStrengthActivity;
import com.dortatix.diagnostics.Connectivity.VoiceCall;
import com.dortatix.diagnostics.Connectivity.WifiDetectionTest;
import com.dortatix.diagnostics.DisplayTests.DeadPixelTestActivity;
import com.dortatix.diagnostics.DisplayTests.DimmingTestActivity;
import com.dortatix.diagnostics.DisplayTests.Discoloration;
import com.dortatix.diagnostics.DisplayTests.GestureSwipeTestActivity;
import com.dortatix.diagnostics.DisplayTests.GhostScreenTestActivity;
import com.dortatix.diagnostics.DisplayTests.MultiTouch;
import com.dortatix.diagnostics.DisplayTests.TouchAccuracy;
import com.dortatix.diagnostics.DisplayTests.TouchScreenTestActivity;
import com.dortatix.diagnostics.DisplayTests.ZoomTestActivity;
import com.dortatix.diagnostics.General.CpuTest;
import com.dortatix.diagnostics.General.InstalledApplication;
import com.dortatix.diagnostics.General.UpTimeQualification;
import com.dortatix.diagnostics.KeyPadTests.KeypadBackLightTest;
import com.dortatix.diagnostics.KeyPadTests.KeypadPhysicalButtonsTest;
import com.dortatix.diagnostics.Sensors.AccelerometerTest;
import com.dortatix.diagnostics.Sensors.Gyroscope_Sensor;
import com.dortatix.diagnostics.Sensors.HumiditySensorTest;
import com.dortatix.diagnostics.Sensors.LightSensorTest;
import com.dortatix.diagnostics.Sensors.PressureSeonsorTest;
import com.dortatix.diagnostics.Sensors.ProximitySensorTest;
import com.dortatix.diagnostics.Sensors.TouchIDTest;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsTestEnum;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;

/**
 * Has no methods besides the constructor; callers create one instance per test they want to open,
 * and the only state left behind afterwards is the public field below.
 */
public class ActivityLauncher {

    /**
     * Assigned only by the flash, picture and video cases, so after construction it names the
     * chosen activity for those six tests. It stays null for every other test, including the face
     * detector cases, which use the local variable instead.
     */
    public Class clsActivity;

    /**
     * Constructor function
     *
     * @param sessionID       Session id of the current session
     * @param automationTest  Identifies the type of test that needs to be invoked
     * @param contexReference Application Context
     */
    public ActivityLauncher(int sessionID, DiagnosticsTestEnum automationTest, Context contexReference) {
        // Holds the chosen activity for every case that does not use the field above; it is only
        // read inside the same case that sets it.
        Class<?> classActivity;
        // Starts as an empty Intent, so it is never null after the switch. If automationTest
        // matches none of the cases, this empty intent still gets the flags and session id and is
        // handed to startActivity, where any exception lands in the catch below.
        Intent intent = new Intent();
        // Shared by the camera and face detector cases, which only ever assign 0 or 1; the video
        // cases pass literals instead, and no other case puts a cameraType extra on its intent.
        int cameraTypeValue = 0;

        Logger.log("Starting Test ActivityLauncher");

        // Only the keypad physical buttons case clears this, which selects the flag set without
        // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS further down.
        boolean addNewTaskFlag = true;

        // A null automationTest makes this switch throw NullPointerException before the try block
        // is reached, so that failure goes to the caller instead of being logged.
        switch (automationTest) {
            // Most cases follow this shape: choose the class, build an explicit intent to it from
            // the application context, and add no extras beyond the session id put on later.
            case DEAD_PIXELS:
                classActivity = DeadPixelTestActivity.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case GESTURE_SWIPE:
                classActivity = GestureSwipeTestActivity.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case ZOOM_TEST:
                classActivity = ZoomTestActivity.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case TOUCH_SCREEN:
                classActivity = TouchScreenTestActivity.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case DIMMING_TEST:
                classActivity = DimmingTestActivity.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case KEYPAD_BACKLIGHT_TEST:
                classActivity = KeypadBackLightTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case VIBRATOR_TEST:
                classActivity = VibrationTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case SPEAKER_TEST:
                classActivity = LoudSpeakerTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case HEADSET_TEST:
                classActivity = HeadsetTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case MIC_TEST:
                classActivity = MicrophoneTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            // Reuses the single microphone activity and marks the second-microphone run with a
            // boolean "secondMic" extra. The plain MIC_TEST case sends no such extra, so that
            // activity sees whatever default it reads for a missing key.
            case SECOND_MIC_TEST:
                classActivity = MicrophoneTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                intent.putExtra("secondMic", true);
                break;
            case VOICE_RECOGNITION:
                classActivity = SpeechRecognition.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            // On API levels above M (23), that is 24 and up, the flash test launches the second
            // activity variant; on 23 and below it launches the first.
            case REAR_FLASH_TEST:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    clsActivity = CameraFlashTest2.class;
                } else {
                    clsActivity = CameraFlashTest.class;
                }

                intent = new Intent(contexReference.getApplicationContext(), clsActivity);

                // The camera selector here depends on the API level: on 24 and up the rear flash
                // sends cameraType 1, and on 23 and below it sends 0. For example, a device on API
                // 26 launches CameraFlashTest2 with cameraType 1.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    cameraTypeValue = 1;
                } else {
                    cameraTypeValue = 0;
                }

                // Sent as an int, so the receiving activity has to read it with the int getter for
                // the value to arrive.
                intent.putExtra("cameraType", cameraTypeValue);
                break;

            case FRONT_FLASH_TEST:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    clsActivity = CameraFlashTest2.class;
                } else {
                    clsActivity = CameraFlashTest.class;
                }

                intent = new Intent(contexReference.getApplicationContext(), clsActivity);

                // Mirror of the rear flash case: the front flash sends 0 on API 24 and up and 1 on
                // 23 and below. For any single API level, the two flash tests therefore receive
                // different values.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    cameraTypeValue = 0;
                } else {
                    cameraTypeValue = 1;
                }

                intent.putExtra("cameraType", cameraTypeValue);
                break;

            // The picture tests switch activity by API level like the flash tests but keep a fixed
            // selector. Rear always sends 0 and front always sends 1, whichever variant is
            // launched.
            case REAR_CAMERA_TEST:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    clsActivity = CameraPictureTest2.class;
                } else {
                    clsActivity = CameraPictureTest.class;
                }

                intent = new Intent(contexReference.getApplicationContext(), clsActivity);

                cameraTypeValue = 0;
                intent.putExtra("cameraType", cameraTypeValue);
                break;

            case FRONT_CAMERA_TEST:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    clsActivity = CameraPictureTest2.class;
                } else {
                    clsActivity = CameraPictureTest.class;
                }

                intent = new Intent(contexReference.getApplicationContext(), clsActivity);
                cameraTypeValue = 1;

                intent.putExtra("cameraType", cameraTypeValue);
                break;

            case BLUETOOTH_TEST:
                classActivity = BluetoothTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case WIFI_TEST:
                classActivity = WifiDetectionTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case PLUG_IN_TEST:
                classActivity = ACChargingTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case AMBIENT_LIGHT_TEST:
                classActivity = LightSensorTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case PROXIMITY_TEST:
                classActivity = ProximitySensorTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            // The barometer and humidity activities each receive a bound pair as integer "min" and
            // "max" extras: 1000 and 1040 here, and 20 and 80 for HUMIDITY_SENSOR_TEST below.
            case BAROMETER_TEST:
                classActivity = PressureSeonsorTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                intent.putExtra("min", 1000);
                intent.putExtra("max", 1040);
                break;

            case HUMIDITY_SENSOR_TEST:
                classActivity = HumiditySensorTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                intent.putExtra("min", 20);
                intent.putExtra("max", 80);
                break;

            // Opens the same humidity activity as HUMIDITY_SENSOR_TEST but without the min and max
            // extras, so it runs with whatever that activity uses when they are absent.
            case AMBIENT_HUMIDITY_SENSOR_TEST:
                classActivity = HumiditySensorTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case CPU_TEST:
                classActivity = CpuTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case BATTERY_VOLTAGE_TEST:
                classActivity = BatteryVoltageTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case BATTERY_TEMPERATURE_TEST:
                classActivity = BatteryTempertureTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case BATTERY_PERCENTAGE_TEST:
                classActivity = BatteryLevelTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case NFC_TEST:
                classActivity = NFCStatusActivity.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case CELLULAR_TEST:
                classActivity = SignalStrengthActivity.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            // The video tests follow the picture tests: the variant is chosen by API level, and
            // cameraType is 0 for rear and 1 for front. Here the values are passed as literals
            // rather than through cameraTypeValue.
            case REAR_VIDEO_TEST:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    clsActivity = CameraVideoTest2.class;
                } else {
                    clsActivity = CameraVideoTest.class;
                }

                intent = new Intent(contexReference.getApplicationContext(), clsActivity);
                intent.putExtra("cameraType", 0);
                break;

            case FRONT_VIDEO_TEST:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    clsActivity = CameraVideoTest2.class;
                } else {
                    clsActivity = CameraVideoTest.class;
                }

                intent = new Intent(contexReference.getApplicationContext(), clsActivity);
                intent.putExtra("cameraType", 1);
                break;

            case UPTIME_TEST:
                classActivity = UpTimeQualification.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case MULTITOUCH_TEST:
                classActivity = MultiTouch.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case TOUCH_ACCURACY:
                classActivity = TouchAccuracy.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case VOICE_CALL:
                classActivity = VoiceCall.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case ACCELEROMETER_TEST:
                classActivity = AccelerometerTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case GYROSCOPE_SENSOR:
                classActivity = Gyroscope_Sensor.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case USB_CHARGING_TEST:
                classActivity = BatteryUsbCharging.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case DATA_CONNECTIVITY:
                classActivity = DataConnectivityTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case MIC_LOOP_BACK:
                classActivity = EarphonesNew.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case EARPIECE_TEST:
                classActivity = Earpiece.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case APP_INSTALLED_TESTS:
                classActivity = InstalledApplication.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case DISCOLORATION_TEST:
                classActivity = Discoloration.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case KEYPAD_PHYSICAL_BUTTON_TEST:
                classActivity = KeypadPhysicalButtonsTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                // Clearing the flag is the only thing that sets this test apart at launch; its
                // intent carries no extras beyond the session id.
                addNewTaskFlag = false;
                break;

            case BASEBAND_QUALIFICATION:
                classActivity = Baseband_Qualification.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case GPS_STATUS_QUALIFICATION:
                classActivity = GPS_STATUS.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case GHOST_SCREEN_TEST:
                classActivity = GhostScreenTestActivity.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case BATTERY_DRAIN_TEST_OD:
                classActivity = BatteryDrainTestOD.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case REAR_FACE_DETECTOR_TEST:
                // The face detector cases follow the same split as the flash cases. Like the
                // picture and video cases, both activities get 0 for rear on every API level.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    classActivity = FaceDetectorTest2.class;
                    intent = new Intent(contexReference.getApplicationContext(), classActivity);
                    cameraTypeValue = 0;
                    intent.putExtra("cameraType", cameraTypeValue);
                } else {
                    classActivity = FaceDetectorTest.class;
                    intent = new Intent(contexReference.getApplicationContext(), classActivity);
                    cameraTypeValue = 0;
                    intent.putExtra("cameraType", cameraTypeValue);
                }
                break;

            case FRONT_FACE_DETECTOR_TEST:
                // This is the front face detector: 1 for both activities.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    classActivity = FaceDetectorTest2.class;
                    intent = new Intent(contexReference.getApplicationContext(), classActivity);
                    cameraTypeValue = 1;
                    intent.putExtra("cameraType", cameraTypeValue);
                } else {
                    classActivity = FaceDetectorTest.class;
                    intent = new Intent(contexReference.getApplicationContext(), classActivity);
                    cameraTypeValue = 1;
                    intent.putExtra("cameraType", cameraTypeValue);
                }
                break;

            // A separate identifier from NFC_TEST above: NFC_TEST opens NFCStatusActivity, while
            // this one opens NFCTest.
            case NFC:
                classActivity = NFCTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case WIRELESS_CHARGING_TEST:
                classActivity = WirelessChargeTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case TOUCH_ID:
                classActivity = TouchIDTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;

            case BATTERY_HEALTH_TEST:
                classActivity = BatteryHealthTest.class;
                intent = new Intent(contexReference.getApplicationContext(), classActivity);
                break;
        }

        // The physical buttons test stays visible in recents; every other test is excluded
        if (addNewTaskFlag) {
            // FLAG_ACTIVITY_NEW_TASK is in both flag sets, and Android requires it when
            // startActivity is called from a context that is not an activity, such as an
            // application context. CLEAR_TOP and NO_ANIMATION are also common to both. setFlags
            // replaces rather than adds, which loses nothing here because no case sets flags of
            // its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        // Added after the switch, so every launched test receives the session id under the
        // "sessionId" key, whichever case built its intent.
        intent.putExtra("sessionId", sessionID);
        try {
            // The intent was built against the application context but is started through the
            // context passed in; because the intent names its target class explicitly, the same
            // activity is resolved either way.
            contexReference.startActivity(intent);
        } catch (Exception e) {
            // Failures such as ActivityNotFoundException for an undeclared activity are only
            // logged. The constructor still returns normally, so callers cannot tell from it
            // whether the test started.
            Logger.log(MessageFormatter.format("Exception in ActivityLauncher", e));
        }
    }
}
