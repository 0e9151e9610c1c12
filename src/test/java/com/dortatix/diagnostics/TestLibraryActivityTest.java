package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.dortatix.diagnostics.Battery.BatteryLevelTest;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.DiagnosticsSession;
import testing.Phone;

/** The test frame, through the battery level screen. */
@RunWith(RobolectricTestRunner.class)
public class TestLibraryActivityTest {
    @Before
    public void setUp() {
        Phone.reset();
    }

    /** Sets the battery level that the sticky battery broadcast reports, out of 100. */
    public static void battery(int level) {
        Intent status = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(status);
    }

    static DiagnosticsSession<BatteryLevelTest> run(String params, Consumer<BatteryLevelTest> prepare) throws Exception {
        return DiagnosticsSession.start(BatteryLevelTest.class, new JSONObject(params), prepare);
    }

    @Test
    public void screenStartsWithTheBusParametersAndItsResultReachesTheDoneHandlers() throws Exception {
        battery(80);
        DiagnosticsSession<BatteryLevelTest> test = run("{'testTitle': 'Charge check', 'testParam01': 50, 'showFooter': false}",
                screen -> screen.m_timeToStartTesting = 1);
        assertEquals(test.id, test.screen.m_nSessionID);
        assertEquals("Charge check", ((TextView) test.screen.findViewById(R.id.generic_text_header_sec)).getText().toString());
        assertEquals(View.INVISIBLE, test.screen.findViewById(R.id.layout_btns).getVisibility());

        JSONObject result = test.result();
        assertEquals("pass", result.getString("result"));
        assertEquals("Test Success", result.getString("reason"));
        assertEquals("80", result.getString("Extra"));
        assertTrue(test.screen.isFinishing());
    }

    @Test
    public void cancelSkipAbortAndBackKeyEndTheTest() throws Exception {
        battery(80);
        DiagnosticsSession<BatteryLevelTest> cancelled = run("{}", screen -> { });
        new DiagnosticsEvents(cancelled.id).Post(DiagnosticsProxy.Notifications.cancel());
        assertEquals("aborted", cancelled.result().getString("result"));
        assertTrue(cancelled.screen.isFinishing());

        DiagnosticsSession<BatteryLevelTest> backKeyPosted = run("{}", screen -> { });
        new DiagnosticsEvents(backKeyPosted.id).Post(DiagnosticsProxy.Notifications.cancelBackKeyPressed());
        assertEquals("Back key pressed", backKeyPosted.result().getString("reason"));

        DiagnosticsSession<BatteryLevelTest> skipped = run("{}", screen -> { });
        skipped.screen.findViewById(R.id.btn_diagnostics_skip).performClick();
        assertEquals("aborted", skipped.result().getString("result"));
        assertTrue(skipped.screen.isFinishing());

        DiagnosticsSession<BatteryLevelTest> aborted = run("{}", screen -> { });
        aborted.screen.findViewById(R.id.btn_diagnostics_abort).performClick();
        assertEquals("AbortAll", aborted.result().getString("reason"));
        assertTrue(aborted.screen.isFinishing());

        DiagnosticsSession<BatteryLevelTest> backKey = run("{}", screen -> { });
        backKey.screen.onBackPressed();
        assertEquals("aborted", backKey.result().getString("result"));
        assertEquals("Back key pressed", backKey.result().getString("reason"));
    }

    @Test
    public void backKeyBeforeTheTestStartArrivesAbortsTheTest() throws Exception {
        List<JSONObject> results = new CopyOnWriteArrayList<>();
        DiagnosticsSession.unstarted(BatteryLevelTest.class, results).onBackPressed();
        Phone.idleUntil(() -> !results.isEmpty());
        assertEquals("aborted", results.get(0).getString("result"));
        assertEquals("Back key pressed", results.get(0).getString("reason"));
    }

    @Test
    public void throwableInsideTheTestsRunnableEndsItWithTestError() throws Exception {
        // No battery status at all: the level check throws on its scheduler thread.
        DiagnosticsSession<BatteryLevelTest> test = run("{}", screen -> screen.m_timeToStartTesting = 1);
        assertEquals("canceled", test.result().getString("result"));
        assertEquals("Test Error", test.result().getString("reason"));
        assertTrue(test.screen.isFinishing());
    }
}
