/*
 * Shows a preview screen for one diagnostic test, filled from the launching intent's extras
 * (context, title, instructions, icon, image and a fail-button flag), and reports the user's
 * choice as a local broadcast whose action ends with the test context number. The start, skip,
 * abort and optional fail buttons each send a result code. A local broadcast whose action ends
 * with the same context number counts as a skip from outside. Pausing, stopping or destroying the
 * screen after its first second sends code 4, and m_bResultSent lets only the first result
 * through, after which the receiver is unregistered and the activity finishes.
 */
package com.dortatix.framework.services.device.helpers.diagnostics;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.framework.services.device.helpers.utils.ResourcesLoader;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

public class DiagnosticsPreviewActivity extends Activity {

	/**
	 * Set once a result has been broadcast, so later button presses and lifecycle calls send
	 * nothing.
	 */
	public boolean m_bResultSent;
	/**
	 * Appended to both broadcast action names so the results of different tests stay apart; it
	 * stays 0 when the intent has no extras.
	 */
	public int m_nTestContext;
	public BroadcastReceiver m_currentReciever;

	/**
	 * Creation time in milliseconds, read by sendSkipIfRequired to ignore lifecycle events during
	 * the first second.
	 */
	public long mStartTime;

	/**
	 * Adds the same window flags as onCreate so the screen turns on, stays on and shows over the
	 * lock screen.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	@SuppressLint("NewApi")
	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_diagnostics_preview);

		mStartTime = System.currentTimeMillis();

		// A failure to set the flags is only logged, and the screen is still built.
		try
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		catch(Exception e){
			Logger.e("DiagnosticsPreviewActivity: Exception thrown in setting windows flgs");
		}

		m_bResultSent = false;

		//load resources
		ResourcesLoader resources = ResourcesLoader.GetInstance(this);

		Typeface typeface = resources.LoadFont("SEGOEUI.TTF");
		Typeface typefaceIcons = resources.LoadFont("mce_icons_font.ttf");

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			// Bundle.getInt returns 0 for a missing "context" key.
			m_nTestContext = bundle.getInt("context");
			TextView headerTextView = (TextView) findViewById(ViewIds.textview_preview_header);
			String previewHeader = bundle.getString("title");
			headerTextView.setText(previewHeader);
			TextView instructionsTextView = (TextView) findViewById(ViewIds.textview_preview_instructions);
			String previewInstructions = bundle.getString("instructions");
			instructionsTextView.setText(previewInstructions);

			TextView startIconTextView = (TextView) findViewById(ViewIds.textview_preview_icon_start);
			TextView startTextView = (TextView) findViewById(ViewIds.textview_preview_start);

			if (null != typeface) {
				startTextView.setTypeface(typeface);
				startIconTextView.setTypeface(typefaceIcons);
				headerTextView.setTypeface(typeface);
				instructionsTextView.setTypeface(typeface);
			}

			String previewIcon = bundle.getString("icon");
			// An empty icon name leaves the view as laid out; otherwise the SVG is drawn in a
			// software layer and set only if the loader finds it.
			if( !previewIcon.isEmpty() ) {
				final ImageView imageView = (ImageView) findViewById(ViewIds.imgview_preview_icon);
				imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				SvgDrawable drawable = ResourcesLoader.GetInstance(this).GetSVG(previewIcon);
				if( null != drawable ){
					imageView.setImageDrawable(drawable.getDrawable());
				}
			}

			String previewImage = bundle.getString("image");
			// The full image follows the same rule as the icon, using the "image" name.
			if( !previewImage.isEmpty() ) {
				final ImageView imgView = (ImageView) findViewById(ViewIds.imgview_preview_full);
				imgView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				SvgDrawable drawable = ResourcesLoader.GetInstance(this).GetSVG(previewImage);
				if( null != drawable ){
					imgView.setImageDrawable(drawable.getDrawable());
				}
			}
		}

		// Start reports code 3, as listed above sendPreviewScreenResultsBroadcast.
		findViewById(ViewIds.layout_btn_preview_diagnostics_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPreviewScreenResultsBroadcast((short) 3);
			}
		});

		Button skip = (Button)findViewById(ViewIds.btn_preview_diagnostics_skip);
		skip.setTypeface(typefaceIcons);
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			sendPreviewScreenResultsBroadcast((short) 0);
			}
		});
		Button fail = (Button)findViewById(ViewIds.btn_preview_diagnostics_fail);
		Button abort = (Button)findViewById(ViewIds.btn_preview_diagnostics_abort);
		abort.setTypeface(typefaceIcons);
		abort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			sendPreviewScreenResultsBroadcast((short) 1);
			}
		});

		// The bundle is checked for null here as above, so a launch without extras shows no
		// fail button.
		boolean bPreviewFailButton = bundle != null && bundle.getBoolean("previewHasFailButton", false);
		// With no fail button, fail is made invisible, blank and shrunk to zero size with weight
		// 0.05. Skip and abort keep their heights but take weight 0.25 each, so the row holds two
		// wider buttons.
		if( bPreviewFailButton)
		{
			fail.setTypeface(typefaceIcons);
			fail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					sendPreviewScreenResultsBroadcast((short) 2);
				}
			});
		}
		else
		{
			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(0, 0, 0.05f);
			fail.setVisibility(View.INVISIBLE);
			fail.setText("");
			fail.setLayoutParams(layoutParams);

			LinearLayout.LayoutParams layoutParams2 =
					new LinearLayout.LayoutParams(0, skip.getLayoutParams().height, 0.25f);
			skip.setLayoutParams(layoutParams2);
			LinearLayout.LayoutParams layoutParams3 =
					new LinearLayout.LayoutParams(0, abort.getLayoutParams().height, 0.25f);
			abort.setLayoutParams(layoutParams3);
		}

		// A matching external broadcast sends code 0, the same result as pressing skip.
		m_currentReciever= new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sendPreviewScreenResultsBroadcast((short) 0);
			}
		};

		// The action is the fixed prefix plus the context, so context 7 listens for the action
		// ending in "UserSkipExternal7".
		LocalBroadcastManager.getInstance(this).registerReceiver(m_currentReciever,
				new IntentFilter("com.dortatix.framework.services.device.agent.com.com.mce.diagnostics.diagnostics.DiagnosticsPreviewActivity_UserSkipExternal"+m_nTestContext));
	}

	/**
	 * Returning true for both menu callbacks consumes menu events without adding items or acting
	 * on them.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onPause, onStop and onDestroy all call this, but because of m_bResultSent only the first
		// call past the one-second mark sends anything.
		sendSkipIfRequired();
	}

	@Override
	public void onPause() {
		super.onPause();
		sendSkipIfRequired();
	}

	@Override
	public void onStop() {
		super.onStop();
		sendSkipIfRequired();
	}

	private void sendSkipIfRequired()
	{
		// Example with start 10000: a call at 10500 gives 9500, not above 10000, so nothing is
		// sent. A call at 11200 gives 10200, which is above, so code 4 is sent.
		if(System.currentTimeMillis() - (1000) > mStartTime)//if preview screen exists for more than a 1 sec
		{
			sendPreviewScreenResultsBroadcast((short) 4);
		}
	}

	// result codes: 0 skip, 1 abort, 2 fail, 3 start, 4 screen left
	public void sendPreviewScreenResultsBroadcast(short nResult)
	{
		// The flag is set before finish, so the lifecycle calls that finishing causes find it true
		// and return.
		if( !m_bResultSent) {
			Intent local = new Intent("com.dortatix.framework.services.device.agent.com.com.mce.diagnostics.diagnostics.DiagnosticsPreviewActivity_Results" + m_nTestContext);
			// The result goes out as a short extra, so receivers must read it as a short.
			local.putExtra("Result", nResult);
			LocalBroadcastManager.getInstance(this).sendBroadcast(local);
			UnregisterUserSkipBroadcast();
			m_bResultSent = true;
			this.finish();
		}
	}

	private void UnregisterUserSkipBroadcast(){
		// Nulling the field after unregistering makes any repeat call do nothing.
		if(null != m_currentReciever) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(m_currentReciever);
			m_currentReciever = null;
		}
	}

}
