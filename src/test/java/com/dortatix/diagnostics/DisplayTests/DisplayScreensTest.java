package com.dortatix.diagnostics.DisplayTests;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.dortatix.diagnostics.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.DiagnosticsSession;
import testing.Phone;

/** The display test screens, each started as ActivityLauncher starts it. */
@RunWith(RobolectricTestRunner.class)
public class DisplayScreensTest {
    @Before
    public void setUp() {
        Phone.reset();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
    }

    static <T extends Activity> DiagnosticsSession<T> start(Class<T> screen, String params) throws Exception {
        return DiagnosticsSession.start(screen, new JSONObject(params), s -> { });
    }

    /** Sends the screen one touch gesture: pointers down at from, moved in steps to to, and up. */
    static void gesture(Activity screen, float[][] from, float[][] to) {
        float[][][] fingers = new float[from.length][][];
        for (int p = 0; p < from.length; p++) {
            fingers[p] = new float[][] {from[p], to[p]};
        }
        Phone.touch(screen, fingers);
    }

    static void tap(Activity screen, float x, float y) {
        gesture(screen, new float[][] {{x, y}}, new float[][] {{x, y}});
    }

    @Test
    public void deadPixelsCyclesTheColoursThenAsksTheUser() throws Exception {
        for (String answer : new String[] {"1", "2"}) {
            DiagnosticsSession<DeadPixelTestActivity> test = start(DeadPixelTestActivity.class,
                    "{'testParam01': '#FF0000:#00FF00', 'testParam02': 1, 'testParam04': 100}");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            assertEquals(Color.GREEN, ((ColorDrawable) test.screen.findViewById(R.id.dead_pixel_screen).getBackground()).getColor());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            test.answer(answer);
            assertEquals(answer.equals("1") ? "pass" : "fail", test.result().getString("result"));
        }
    }

    @Test
    public void dimmingAsksAfterDimmingAndNeedsTheSettingsPermission() throws Exception {
        DiagnosticsSession<DimmingTestActivity> test = start(DimmingTestActivity.class, "{'testParam01': 1}");
        test.answer("1");
        assertEquals("pass", test.result().getString("result"));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertEquals("Missing Permission", start(DimmingTestActivity.class, "{}").result().getString("reason"));
    }

    @Test
    public void dimmingBackKeyRestoresTheSavedBrightnessAndNeverWritesItBeforeTheStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        DiagnosticsSession<DimmingTestActivity> dimmed = start(DimmingTestActivity.class, "{'testParam01': 1}");
        Phone.idleUntil(() -> Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1) == 1);
        dimmed.screen.onBackPressed();
        assertEquals("Back key pressed", dimmed.result().getString("reason"));
        assertEquals(120, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        List<JSONObject> results = new CopyOnWriteArrayList<>();
        DiagnosticsSession.unstarted(DimmingTestActivity.class, results).onBackPressed();
        Phone.idleUntil(() -> !results.isEmpty());
        assertEquals("aborted", results.get(0).getString("result"));
        assertEquals(120, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void discolorationShowsTheColourAndAsksTheUser() throws Exception {
        for (String answer : new String[] {"1", "2"}) {
            DiagnosticsSession<Discoloration> test = start(Discoloration.class, "{'testParam02': '#0000FF', 'testParam03': 1000}");
            assertEquals(Color.BLUE, ((ColorDrawable) test.screen.findViewById(R.id.container).getBackground()).getColor());
            test.answer(answer);
            assertEquals(answer.equals("1") ? "pass" : "fail", test.result().getString("result"));
        }
    }

    @Test
    public void gestureSwipePassesAfterAllFourDirections() throws Exception {
        DiagnosticsSession<GestureSwipeTestActivity> test = DiagnosticsSession.start(GestureSwipeTestActivity.class, new JSONObject(),
                s -> s.m_timeToCloseTestAfterSuccess = 0);
        float[][][] swipes = {{{250, 200}}, {{50, 200}}, {{150, 250}}, {{150, 50}}, {{50, 200}}, {{250, 200}}, {{150, 50}}, {{150, 250}}};
        for (int i = 0; i < swipes.length; i += 2) {
            gesture(test.screen, swipes[i], swipes[i + 1]);
        }
        assertEquals("pass", test.result().getString("result"));
        assertEquals("Timeout", start(GestureSwipeTestActivity.class, "{'timeout': 0}").result().getString("reason"));
    }

    @Test
    public void multiTouchPassesWithTwoFingersDown() throws Exception {
        DiagnosticsSession<MultiTouch> test = start(MultiTouch.class, "{}");
        gesture(test.screen, new float[][] {{100, 100}, {200, 300}}, new float[][] {{110, 110}, {210, 310}});
        assertEquals("pass", test.result().getString("result"));
        DiagnosticsSession<MultiTouch> one = start(MultiTouch.class, "{'timeout': 1}");
        tap(one.screen, 100, 100);
        assertEquals("Timeout", one.result().getString("reason"));
    }

    @Test
    public void touchAccuracyScoresTapsOnTheTarget() throws Exception {
        for (boolean onTarget : new boolean[] {true, false}) {
            DiagnosticsSession<TouchAccuracy> test = start(TouchAccuracy.class, "{'testParam03': 2}");
            TouchAccuracy screen = test.screen;
            tap(screen, onTarget ? screen.x + screen.right_x / 2 : 0, onTarget ? screen.y + screen.down_y / 2 : 0);
            tap(screen, 0, 0);
            assertEquals(onTarget ? "pass" : "fail", test.result().getString("result"));
        }
    }

    @Test
    public void zoomPassesAfterAPinchOutAndAPinchIn() throws Exception {
        DiagnosticsSession<ZoomTestActivity> test = start(ZoomTestActivity.class, "{}");
        float[][] near = {{100, 200}, {220, 200}};
        float[][] far = {{10, 200}, {310, 200}};
        gesture(test.screen, near, far);
        gesture(test.screen, far, near);
        assertEquals("pass", test.result().getString("result"));
        DiagnosticsSession<ZoomTestActivity> outOnly = start(ZoomTestActivity.class, "{'timeout': 1}");
        gesture(outOnly.screen, near, far);
        assertEquals("Timeout", outOnly.result().getString("reason"));
    }

    @Test
    public void touchScreenPassesWhenEveryAreaWasTouched() throws Exception {
        DiagnosticsSession<TouchScreenTestActivity> test = start(TouchScreenTestActivity.class, "{'testParam01': 1, 'testParam02': 2}");
        View area = test.screen.findViewById(R.id.touchScreenSurfaceView);
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, area.getHeight() - 5, 0));
        assertEquals("pass", test.result().getString("result"));
        JSONObject timedOut = start(TouchScreenTestActivity.class, "{'timeout': 0}").result();
        assertEquals("Timeout", timedOut.getString("reason"));
        assertEquals("24 areas not touched", timedOut.getString("Extra"));
    }

    @Test
    public void ghostScreenFailsOnATouchAndPassesWithoutOne() throws Exception {
        DiagnosticsSession<GhostScreenTestActivity> touched = start(GhostScreenTestActivity.class, "{}");
        tap(touched.screen, 150, 200);
        assertEquals("fail", touched.result().getString("result"));
        assertEquals("pass", start(GhostScreenTestActivity.class, "{'testParam01': 0}").result().getString("result"));
    }
}
