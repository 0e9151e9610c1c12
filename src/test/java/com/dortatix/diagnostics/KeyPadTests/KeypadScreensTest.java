package com.dortatix.diagnostics.KeyPadTests;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.dortatix.diagnostics.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.DiagnosticsSession;
import testing.Phone;

/** The keypad test screens, each started as ActivityLauncher starts it. */
@RunWith(RobolectricTestRunner.class)
public class KeypadScreensTest {
    @Before
    public void setUp() {
        Phone.reset();
    }

    @Test
    public void backLightFlickersThenAsksTheUser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        for (String answer : new String[] {"1", "2"}) {
            DiagnosticsSession<KeypadBackLightTest> test = DiagnosticsSession.start(KeypadBackLightTest.class, new JSONObject("{'testParam01': 1}"), s -> {
                s.m_timeToStartBackLightTesting = 0;
                s.m_timeBetweenBackLightFlickerInMili = 10;
            });
            test.answer(answer);
            assertEquals(answer.equals("1") ? "pass" : "fail", test.result().getString("result"));
        }
    }

    static DiagnosticsSession<KeypadPhysicalButtonsTest> buttons(String params) throws Exception {
        return DiagnosticsSession.start(KeypadPhysicalButtonsTest.class, new JSONObject(params), s -> { });
    }

    static void press(KeypadPhysicalButtonsTest screen, int key) {
        screen.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void physicalButtonsPassWhenEachAskedKeyIsPressed() throws Exception {
        DiagnosticsSession<KeypadPhysicalButtonsTest> test = buttons("{'testParam01': 'Home Key, Back Key', 'testParam07': '7,0'}");
        press(test.screen, KeyEvent.KEYCODE_HOME);
        assertEquals("Back Key (1/2)", test.screen.update.getText().toString());
        press(test.screen, KeyEvent.KEYCODE_BACK);
        assertEquals("pass", test.result().getString("result"));

        DiagnosticsSession<KeypadPhysicalButtonsTest> failed = buttons("{'testParam01': 'Back Key, Volume Up', 'testParam07': '0,1'}");
        failed.screen.findViewById(R.id.fail_button).performClick();
        assertEquals("Test Failed buttons not pressed: Back Key, Volume Up", failed.result().getString("reason"));

        DiagnosticsSession<KeypadPhysicalButtonsTest> timedOut = buttons("{'testParam01': 'Back Key', 'testParam07': '0', 'timeout': 1}");
        timedOut.result();
        Phone.idleUntil(() -> true);
        assertEquals("Timeout", timedOut.result.getString("reason"));
    }

    @Test
    public void physicalButtonsReportOnceWhenNoButtonIsTappedAgainAfterTheLastKey() throws Exception {
        DiagnosticsSession<KeypadPhysicalButtonsTest> test = buttons("{'testParam01': 'Back Key', 'testParam07': '0'}");
        test.screen.findViewById(R.id.no_button).performClick();
        test.screen.findViewById(R.id.no_button).performClick();
        test.result();
        assertEquals(1, test.results.size());
    }
}
