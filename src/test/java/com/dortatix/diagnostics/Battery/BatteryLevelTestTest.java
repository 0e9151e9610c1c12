package com.dortatix.diagnostics.Battery;

import static org.junit.Assert.assertEquals;

import com.dortatix.diagnostics.TestLibraryActivityTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.DiagnosticsSession;
import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class BatteryLevelTestTest {
    static JSONObject level(int percent, String params) throws Exception {
        TestLibraryActivityTest.battery(percent);
        return DiagnosticsSession.start(BatteryLevelTest.class, new JSONObject(params), screen -> screen.m_timeToStartTesting = 1).result();
    }

    @Test
    public void passesFromTheThresholdUpAndFailsBelowItOrOnTimeout() throws Exception {
        Phone.reset();
        JSONObject atDefault = level(15, "{}");
        assertEquals("pass", atDefault.getString("result"));
        assertEquals("15", atDefault.getString("Extra"));

        JSONObject below = level(14, "{}");
        assertEquals("fail", below.getString("result"));
        assertEquals("Test Failed", below.getString("reason"));
        assertEquals("14", below.getString("Extra"));

        JSONObject belowGiven = level(60, "{'testParam01': 61}");
        assertEquals("fail", belowGiven.getString("result"));

        JSONObject timedOut = level(90, "{'timeout': 0}");
        assertEquals("fail", timedOut.getString("result"));
        assertEquals("Timeout", timedOut.getString("reason"));
    }
}
