package com.dortatix.diagnostics.Connectivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import testing.DiagnosticsSession;
import testing.Phone;
import testing.PhoneParts;

/** The connectivity test screens, each started as ActivityLauncher starts it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityScreensTest {
    Context app;

    @Before
    public void setUp() {
        Phone.reset();
        app = RuntimeEnvironment.getApplication();
    }

    static <T extends android.app.Activity> JSONObject run(Class<T> screen, String params) throws Exception {
        return DiagnosticsSession.start(screen, new JSONObject(params), s -> { }).result();
    }

    void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void basebandPassesWhenTheModemReportsItsVersion() throws Exception {
        Files.write(Paths.get(System.getenv("GETPROP_FILE")), "gsm.version.baseband=M8996-10.0\n".getBytes());
        assertEquals("pass", run(Baseband_Qualification.class, "{}").getString("result"));
        Files.write(Paths.get(System.getenv("GETPROP_FILE")), "gsm.version.baseband=\n".getBytes());
        assertEquals("Test Failed", run(Baseband_Qualification.class, "{}").getString("reason"));
    }

    @Test
    public void bluetoothPassesOnAFoundDeviceAndTimesOutWithoutOne() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DiagnosticsSession<BluetoothTest> found = DiagnosticsSession.start(BluetoothTest.class, new JSONObject(), s -> { });
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND));
        assertEquals("pass", found.result().getString("result"));
        assertEquals("Timeout", run(BluetoothTest.class, "{'timeout': 0}").getString("reason"));
    }

    @Test
    public void bluetoothIsCanceledOnceOnAPhoneWithoutBluetooth() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        DiagnosticsSession<BluetoothTest> test = DiagnosticsSession.start(BluetoothTest.class, new JSONObject(), s -> { });
        assertEquals("canceled", test.result().getString("result"));
        assertEquals("Hardware isn't available", test.result.getString("reason"));
        assertEquals(1, test.results.size());
    }

    @Test
    public void dataConnectivityPassesOnMobileDataOnly() throws Exception {
        JSONObject connected = run(DataConnectivityTest.class, "{}");
        assertEquals("pass", connected.getString("result"));
        assertEquals("Connected", connected.getString("reason"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("Disconnected", run(DataConnectivityTest.class, "{}").getString("reason"));
    }

    @Test
    public void gpsTurnsLocationOnForTheCheckAndBackOffAfterIt() throws Exception {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertEquals("pass", run(GPS_STATUS.class, "{}").getString("result"));
        assertEquals(Settings.Secure.LOCATION_MODE_OFF, GPS_STATUS.getLocationMode(app));
    }

    @Test
    public void nfcStatusFailsWithoutAnAdapter() throws Exception {
        JSONObject absent = DiagnosticsSession.start(NFCStatusActivity.class, new JSONObject(), s -> s.m_timeToStartTesting = 1).result();
        assertEquals("fail", absent.getString("result"));
        assertEquals("Not Supported", absent.getString("Extra"));
    }

    @Test
    public void nfcStatusPassesWithTheAdaptersState() throws Exception {
        PhoneParts.nfc();
        JSONObject enabled = DiagnosticsSession.start(NFCStatusActivity.class, new JSONObject(), s -> s.m_timeToStartTesting = 1).result();
        assertEquals("pass", enabled.getString("result"));
        assertEquals("Enabled", enabled.getString("Extra"));
    }

    @Test
    @Config(shadows = PhoneParts.Nfc.class)
    public void nfcPassesOnATagAndTimesOutWithoutOne() throws Exception {
        grant(Manifest.permission.NFC);
        PhoneParts.nfc();
        DiagnosticsSession<NFCTest> test = DiagnosticsSession.start(NFCTest.class, new JSONObject(), s -> { });
        assertEquals(test.screen, PhoneParts.Nfc.tag());
        test.newIntent();
        assertEquals("pass", test.result().getString("result"));
        assertEquals("Timeout", run(NFCTest.class, "{'timeout': 0}").getString("reason"));
    }

    @Test
    public void signalStrengthGradesTheCellsLevelAgainstTheThreshold() throws Exception {
        PhoneParts.cell();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("Signal is Good", run(SignalStrengthActivity.class, "{}").getString("reason"));
        assertEquals("fail", run(SignalStrengthActivity.class, "{'testParam02': -80}").getString("result"));
        // An LTE cell is graded by its dBm, not by its level (1 here).
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-113).build()).build()));
        assertEquals("Signal is weak:(-113dBm)", run(SignalStrengthActivity.class, "{}").getString("reason"));
        // A cell and a listener that can't tell the strength give no reading.
        shadowOf(tm).setAllCellInfo(Collections.singletonList(CellInfoWcdmaBuilder.newBuilder().build()));
        DiagnosticsSession<SignalStrengthActivity> test = DiagnosticsSession.start(SignalStrengthActivity.class, new JSONObject(), s -> { });
        shadowOf(test.screen.getSystemService(TelephonyManager.class)).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        assertEquals("Signal not found:(-114dBm)", test.result().getString("reason"));
    }

    @Test
    public void voiceCallAsksAfterTheCallAndPassesOnYes() throws Exception {
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        for (String answer : new String[] {"1", "2"}) {
            DiagnosticsSession<VoiceCall> test = DiagnosticsSession.start(VoiceCall.class, new JSONObject("{'testParam05': 3, 'testParam04': '5550100'}"), s -> { });
            Intent call = shadowOf(test.screen).getNextStartedActivity();
            assertEquals("tel:5550100", call.getDataString());
            PhoneParts.dial(call);
            PhoneParts.hangUp();
            test.answer(answer);
            assertEquals(answer.equals("1") ? "pass" : "fail", test.result().getString("result"));
        }
    }

    @Test
    @Config(shadows = PhoneParts.WifiScan.class)
    public void wifiPassesWhenAScanFindsANetworkAndTimesOutOtherwise() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        PhoneParts.WifiScan.inRange("home", "00:11:22:33:44:55", -50);
        assertEquals("pass", run(WifiDetectionTest.class, "{}").getString("result"));
        // the scan, 3 s after the start, finds none
        PhoneParts.WifiScan.networks.clear();
        assertEquals("Timeout", run(WifiDetectionTest.class, "{'timeout': 4}").getString("reason"));
    }
}
