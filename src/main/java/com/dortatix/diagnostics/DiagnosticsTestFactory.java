package com.dortatix.diagnostics;

import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsTestEnum;

import java.util.EnumSet;

/**
 * Hands the device service's diagnostics handler the class that runs a test: every test starts
 * through ActivityLauncher, which opens the test's screen. DianogsticsHandler finds this class by
 * name.
 */
public class DiagnosticsTestFactory {
    /** The display tests, which take the whole screen and so need the bottom toolbar. */
    private static EnumSet<DiagnosticsTestEnum> fullScreenTests;

    public static void Prepare() {
        if (fullScreenTests == null) {
            fullScreenTests = EnumSet.of(DiagnosticsTestEnum.DEAD_PIXELS, DiagnosticsTestEnum.GESTURE_SWIPE,
                    DiagnosticsTestEnum.ZOOM_TEST, DiagnosticsTestEnum.TOUCH_SCREEN, DiagnosticsTestEnum.DIMMING_TEST,
                    DiagnosticsTestEnum.MULTITOUCH_TEST, DiagnosticsTestEnum.TOUCH_ACCURACY,
                    DiagnosticsTestEnum.DISCOLORATION_TEST, DiagnosticsTestEnum.GHOST_SCREEN_TEST);
        }
    }

    public static Class<?> GetDiagnosticsTest(DiagnosticsTestEnum test) {
        return ActivityLauncher.class;
    }

    public static boolean isTestFullScreenTest(DiagnosticsTestEnum test) {
        return fullScreenTests.contains(test);
    }
}
