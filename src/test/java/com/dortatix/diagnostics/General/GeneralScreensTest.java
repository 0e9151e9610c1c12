package com.dortatix.diagnostics.General;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.dortatix.diagnostics.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.DiagnosticsSession;
import testing.Phone;

/** The general test screens, each started as ActivityLauncher starts it. */
@RunWith(RobolectricTestRunner.class)
public class GeneralScreensTest {
    @Before
    public void setUp() {
        Phone.reset();
    }

    @Test
    public void cpuLoadIsGradedAsAPercentage() throws Exception {
        assertEquals("pass", DiagnosticsSession.start(CpuTest.class, new JSONObject("{'testParam01': 100}"), s -> { }).result().getString("result"));
        assertEquals("fail", DiagnosticsSession.start(CpuTest.class, new JSONObject("{'testParam01': -1}"), s -> { }).result().getString("result"));
    }

    static void install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void installedApplicationsCountsUserAppsOnly() throws Exception {
        install("com.example.game", 0);
        install("com.example.dialer", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.maps", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        // This app and the game.
        assertEquals("pass", DiagnosticsSession.start(InstalledApplication.class, new JSONObject("{'testParam01': 2}"),
                s -> s.m_timeToStartTesting = 0).result().getString("result"));
        assertEquals("fail", DiagnosticsSession.start(InstalledApplication.class, new JSONObject("{'testParam01': 1}"),
                s -> s.m_timeToStartTesting = 0).result().getString("result"));
    }

    @Test
    public void upTimeShowsItsInstructionsAndFailsPastTheLimit() throws Exception {
        DiagnosticsSession<UpTimeQualification> test = DiagnosticsSession.start(UpTimeQualification.class, new JSONObject(), s -> s.m_timeToStartTesting = 0);
        assertEquals(test.screen.getString(R.string.up_time_instructions),
                ((TextView) test.screen.findViewById(R.id.generic_text_instructions_sec)).getText().toString());
        assertEquals("pass", test.result().getString("result"));
        JSONObject tooLong = DiagnosticsSession.start(UpTimeQualification.class, new JSONObject("{'testParam01': 0}"), s -> s.m_timeToStartTesting = 0).result();
        assertEquals("fail", tooLong.getString("result"));
    }
}
