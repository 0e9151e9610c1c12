package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dortatix.framework.services.device.helpers.diagnostics.DiagnosticsPreviewActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsTestEnum;

import app.res.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testing.Phone;

/** Diagnostic tests run from a page request: device execute codes 1 to 4. */
@RunWith(RobolectricTestRunner.class)
public class RunDiagnosticTestTest {
    static final int EXECUTE = 3;
    /** Each test's screen, in DiagnosticsTestEnum's order, as ActivityLauncher maps them on SDK 35. */
    static final String[] SCREENS = {
        "DisplayTests.DeadPixelTestActivity", "DisplayTests.GestureSwipeTestActivity", "DisplayTests.ZoomTestActivity",
        "DisplayTests.TouchScreenTestActivity", "DisplayTests.DimmingTestActivity", "KeyPadTests.KeypadBackLightTest",
        "AudioTests.VibrationTest", "AudioTests.LoudSpeakerTest", "AudioTests.HeadsetTest", "AudioTests.MicrophoneTest",
        "AudioTests.MicrophoneTest", "AudioTests.SpeechRecognition", "Camera.CameraFlashTest2", "Camera.CameraFlashTest2",
        "Camera.CameraPictureTest2", "Camera.CameraPictureTest2", "Connectivity.BluetoothTest", "Connectivity.WifiDetectionTest",
        "Battery.ACChargingTest", "Sensors.LightSensorTest", "Sensors.ProximitySensorTest", "Sensors.PressureSeonsorTest",
        "Sensors.HumiditySensorTest", "Sensors.HumiditySensorTest", "General.CpuTest", "Battery.BatteryVoltageTest",
        "Battery.BatteryTempertureTest", "Battery.BatteryLevelTest", "Connectivity.NFCStatusActivity",
        "Connectivity.SignalStrengthActivity", "Camera.CameraVideoTest2", "Camera.CameraVideoTest2",
        "General.UpTimeQualification", "DisplayTests.MultiTouch", "DisplayTests.TouchAccuracy", "Connectivity.VoiceCall",
        "Sensors.AccelerometerTest", "Sensors.Gyroscope_Sensor", "Battery.BatteryUsbCharging",
        "Connectivity.DataConnectivityTest", "AudioTests.EarphonesNew", "AudioTests.Earpiece", "General.InstalledApplication",
        "DisplayTests.Discoloration", "KeyPadTests.KeypadPhysicalButtonsTest", "Connectivity.Baseband_Qualification",
        "Connectivity.GPS_STATUS", "DisplayTests.GhostScreenTestActivity", "Battery.BatteryDrainTestOD",
        "Camera.FaceDetectorTest2", "Camera.FaceDetectorTest2", "Connectivity.NFCTest", "Battery.WirelessChargeTest",
        "Sensors.TouchIDTest", "Battery.BatteryHealthTest"};

    final List<String> lines = new ArrayList<>();
    Phone phone;

    @Before
    public void boot() {
        phone = Phone.start(lines::add).waitForBoot();
    }

    static JSONObject run(int code, String test, Object... parameters) throws Exception {
        JSONArray values = new JSONArray();
        for (int i = 0; i < parameters.length; i += 2) {
            values.put(new JSONObject().put("key", parameters[i]).put("value", parameters[i + 1]));
        }
        JSONArray params = new JSONArray();
        if (test != null) {
            params.put(new JSONObject().put("key", "test").put("value", test));
            params.put(new JSONObject().put("key", "params").put("value", values));
        }
        return new JSONObject().put("code", code).put("params", params);
    }

    /** The test's result as the page receives it. */
    static String result(Phone.Call call) throws Exception {
        return ((JSONObject) call.result()).getJSONObject("result").getJSONObject("value").getString("result");
    }

    @Test
    public void everyTestStartsItsScreen() throws Exception {
        DiagnosticsTestEnum[] tests = DiagnosticsTestEnum.values();
        assertEquals(55, tests.length);
        for (int i = 0; i < tests.length; i++) {
            lines.clear();
            Phone.Call call = phone.send("device", EXECUTE, run(1, tests[i].name()));
            String started = "app: starts activity com.dortatix.diagnostics." + SCREENS[i];
            phone.until(() -> lines.contains(started));
            phone.call("device", EXECUTE, run(3, null));
            phone.until(() -> call.end != null);
        }
    }

    @Test
    public void thePreviewScreenComesFirstAndItsStartButtonRunsTheTest() throws Exception {
        Phone.Call call = phone.send("device", EXECUTE, run(1, "BATTERY_PERCENTAGE_TEST", "showPreview", true, "testTitle", "Battery"));
        phone.until(() -> phone.front() instanceof DiagnosticsPreviewActivity);
        phone.front().findViewById(ViewIds.layout_btn_preview_diagnostics_start).performClick();
        phone.until(() -> call.end != null);
        assertTrue(lines.contains("app: starts activity com.dortatix.diagnostics.Battery.BatteryLevelTest"));
        assertEquals("pass", result(call));
    }

    @Test
    public void fakeSkipAbortsAtOnceAndAnUnknownTestIsCanceled() throws Exception {
        Phone.Call skipped = phone.call("device", EXECUTE, run(2, "VIBRATOR_TEST", "timeout", 30));
        assertEquals("aborted", result(skipped));
        assertFalse(lines.toString(), lines.contains("app: starts activity com.dortatix.diagnostics.AudioTests.VibrationTest"));

        assertEquals("canceled", result(phone.call("device", EXECUTE, run(1, "NO_SUCH_TEST"))));
    }

    @Test
    public void backOnTheHeadsetQuestionBringsTheTestScreenBack() throws Exception {
        phone.broadcast(Intent.ACTION_HEADSET_PLUG, new JSONObject().put("state", 1));
        Phone.Call call = phone.send("device", EXECUTE, run(1, "HEADSET_TEST", "testParam02", 0, "testParam03", 0));
        phone.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Activity screen = phone.front();
        lines.clear();
        phone.user(new JSONObject().put("user", "back"));
        phone.until(() -> lines.contains("app: starts activity com.dortatix.diagnostics.AudioTests.HeadsetTest"));
        assertSame(screen, phone.front());
        phone.call("device", EXECUTE, run(3, null));
        phone.until(() -> call.end != null);
    }

    @Test
    public void thePageAnswersTheTestsQuestionOrAbortsIt() throws Exception {
        Object[] ask = {"testParam01", 10, "askTitle", "Vibration", "askDescription", "Did it vibrate %d time?",
                "passKey", "Yes", "failKey", "No", "alertTimeout", 30};
        Phone.Call answered = phone.send("device", EXECUTE, run(1, "VIBRATOR_TEST", ask));
        phone.until(() -> !answered.events.isEmpty());
        JSONObject question = answered.events.get(0).getJSONObject("result").getJSONObject("progress");
        assertEquals("Vibration", question.getJSONObject("ask").getString("title"));
        JSONArray answer = new JSONArray().put(new JSONObject().put("value", question.getInt("testNumber")))
                .put(new JSONObject().put("value", question.getString("id")))
                .put(new JSONObject().put("value", new JSONArray().put(new JSONObject().put("key", "id").put("value", "1"))));
        phone.call("device", EXECUTE, new JSONObject().put("code", 4).put("params", answer));
        phone.until(() -> answered.end != null);
        assertEquals("pass", result(answered));

        Phone.Call aborted = phone.send("device", EXECUTE, run(1, "VIBRATOR_TEST", ask));
        phone.until(() -> !aborted.events.isEmpty());
        phone.call("device", EXECUTE, run(3, null));
        phone.until(() -> aborted.end != null);
        assertEquals("aborted", result(aborted));
    }
}
