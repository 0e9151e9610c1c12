package com.dortatix.diagnostics.DisplayTests;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Touch screen test: the touch area is split into testParam01 columns by testParam02 rows, and each
 * cell a finger passes over turns green. The test passes once every cell was touched and fails
 * at the timeout.
 */
public class TouchScreenTestActivity extends TestLibraryActivity implements DiagnosticsInterface {
	public static ScheduledExecutorService timer = null;
	public TextView header;
	public TextView mTextStatus;
	public LinearLayout touchArea;
	public int columns, rows, cellsLeft;
	public View[][] cells;

	public Runnable testTimerRunnable = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			TestDone(false, true);
		}
	};

	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		m_testTitleStr = getString(R.string.touch_screen_header);
		m_testInsturcionsStr = getString(R.string.touch_screen_instructions);
		m_testParam1 = 4; // columns
		m_testParam2 = 6; // rows
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_touch_screen_test);
		header = (TextView) findViewById(R.id.touch_screen_header);
		header.setTypeface(m_ResourceLoader.LoadFont("SEGOEUI.TTF"));
		mTextStatus = (TextView) findViewById(R.id.touch_screen_instructions);
		touchArea = (LinearLayout) findViewById(R.id.touchScreenSurfaceView);
		touchArea.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				for (int i = 0; cells != null && i < event.getPointerCount(); i++) {
					touched(event.getX(i), event.getY(i));
				}
				return true;
			}
		});
		mDiagnosticsProxy.ready();
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.CANCELED).reason("Hardware isn't available"));
			finish();
		}
	}

	/** Builds the grid of grey cells inside the touch area. */
	private void buildGrid() {
		touchArea.removeAllViews();
		cells = new View[rows][columns];
		for (int r = 0; r < rows; r++) {
			LinearLayout row = new LinearLayout(this);
			touchArea.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			for (int c = 0; c < columns; c++) {
				cells[r][c] = new View(this);
				cells[r][c].setBackgroundColor(Color.LTGRAY);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				lp.setMargins(1, 1, 1, 1);
				row.addView(cells[r][c], lp);
			}
		}
		cellsLeft = rows * columns;
	}

	/** Marks the cell under the point (touch area coordinates). */
	private void touched(float x, float y) {
		int c = (int) (x * columns / touchArea.getWidth());
		int r = (int) (y * rows / touchArea.getHeight());
		if (r < 0 || r >= rows || c < 0 || c >= columns || cells[r][c].getTag() != null) return;
		cells[r][c].setTag(Boolean.TRUE);
		cells[r][c].setBackgroundColor(Color.GREEN);
		if (--cellsLeft == 0) TestDone(true, false);
	}

	@Override
	public void internalOnTestStart(JSONObject params) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(params);
		header.setText(m_jsonTestParams.optString("testTitle", m_testTitleStr));
		mTextStatus.setText(m_jsonTestParams.optString("testInstructions", m_testInsturcionsStr));
		m_bIsOnPauseCalledAfterTestDone = false;
		columns = Math.max(1, m_jsonTestParams.optInt("testParam01", 4));
		rows = Math.max(1, m_jsonTestParams.optInt("testParam02", 6));
		buildGrid();
		timer = Executors.newSingleThreadScheduledExecutor();
		timer.schedule(testTimerRunnable, m_jsonTestParams.optInt("timeout", 60), TimeUnit.SECONDS);
	}

	@Override
	public void internalTestDone(boolean passed, boolean timeout) {
		m_bIsOnPauseCalledAfterTestDone = true;
		timer.shutdownNow();
		mDiagnosticsProxy.done(passed
				? new DiagnosticsResultBuilder().result(Results.PASS).reason("Test Success")
				: new DiagnosticsResultBuilder().result(Results.FAIL).reason(timeout ? "Timeout" : "Test Failed")
						.safePut("Extra", cellsLeft + " areas not touched"));
		finish();
	}

	@Override
	public void internalOnTestCancel() {
		m_bIsOnPauseCalledAfterTestDone = true;
		if (timer != null) timer.shutdownNow();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(Results.ABORTED).reason(m_cancelMsg));
		finish();
	}

	@Override
	public void onBackPressed() {
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}
}
