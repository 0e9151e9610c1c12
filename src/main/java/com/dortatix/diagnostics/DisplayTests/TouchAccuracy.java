/*
 * Runs a touch-accuracy test: a bullseye image is shown at random spots and each tap is scored by
 * how close it lands to the image. At the end, the summed score is divided into a mean, and the
 * mean is compared with a threshold to report pass or fail. onCreate loads the layout and image
 * and picks the first spot. internalOnTestStart resets scores, reads parameters and schedules a
 * timeout on a single-thread scheduler. onWindowFocusChanged swaps the constant hit box for the
 * image's measured bounds. Each ACTION_DOWN either scores the tap through add_average, which also
 * moves the image, or ends the test.
 */
package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TouchAccuracy extends TestLibraryActivity implements DiagnosticsInterface {

    public FrameLayout container;
    /**
     * Static, set to this activity in onCreate; the toast, vibration, istablet and
     * internalTestDone (which casts it back to finish) all go through it.
     */
    public static Context ctx;
    public Vibrator v;
    public Point size;
    public Random r;
    /**
     * Top-left corner of the image in screen pixels, chosen by getscreenwidth_height and applied
     * with setX/setY.
     */
    public int x;
    public int y;
    public ImageView iconImg;
    /**
     * True when the last scored tap landed inside the image; internalTestDone then vibrates once
     * more if vibration is on.
     */
    public boolean isLast;
    public float screen_width;
    public float screen_hight;
    /**
     * One eighth of the gap between the image and each screen edge, recomputed on every miss.
     */
    public float leftspace=0, rightspace=0, upspace=0, downspace=0;
    /**
     * Hit-box offsets relative to x and y; add_average reads left_x, right_x, up_y, down_y and the
     * four middle bounds.
     */
    public float up_x;
    public float up_y;
    public float left_x;
    public float left_y;
    public float down_x;
    public float down_y;
    public float right_x;
    public float right_y;
    public float x_left_middle;
    public float x_right_middle;
    public float y_up_middle;
    public float y_down_middle;
    /**
     * Image size plus margins (+20 wide, +80 high); stays 0 until the first focus change, which
     * selects the placement formula in getscreenwidth_height.
     */
    public int width;
    public int height;
    public boolean vibrate=false;
    public boolean isVibrate=false;
    public float touch_x,touch_y;
    public float resultExtra;
    public Object m_testParam3;
    /**
     * Starting target count, kept as the divisor while amount_of_targets counts down.
     */
    public int targets;
    public RelativeLayout layoutBtns;
    public Display mdisp;
    /**
     * Toolbar height plus 40, subtracted from the vertical placement range so the target stays
     * clear of the toolbar; 0 until the toolbar's first layout.
     */
    public int nSkipButtonDeadZone;
    public Object m_testParam5;
    public float threshold;
    public Object m_testParam6;
    public String BackgroundColor;
    public int amount_of_targets;
    /**
     * Running sum of tap scores, not a mean; onTouchEvent divides it at the end.
     */
    public float average;
    public Toast toast;
    public String toastparams;
    public static ScheduledExecutorService timer;

    /**
     * Starts a 100 ms vibration, sleeps 50 ms on the calling thread, then cancels it, so the buzz
     * lasts about 50 ms and a tap blocks the UI thread for that long.
     */
    private void VibratePhone(Context mCtx)
    {
        try {
            v = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = { 0, 100, 1000, 300, 200, 100 };
            v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
            try{
                Thread.sleep(50);
            }catch (InterruptedException a){
                Logger.error("[TouchAccuracy] (VibratePhone) failed to sleep thread");
            }
            if (v != null){
                v.cancel();
            }
        }catch (Exception x){
            Logger.error("[TouchAccuracy] (VibratePhone) failed to stop vibrate");
        }
    }


    private void cleanUp(){
        // Marking the test done first makes onTouchEvent's guard skip any further result;
        // shutdownNow drops the pending Timeout task.
        isTestDone = true;
        try {
            if(v != null){
                v.cancel();
            }
        }catch (Exception e){
            Logger.error("[TouchAccuracy] (Cleanup) failed to stop vibration");
        }
        try {
            if(toast != null) {
                toast.cancel();
            }
        }catch (Exception e){
            Logger.error("[TouchAccuracy] (Cleanup) failed to cancel toast");
        }
        try {
            if(timer != null) {
                timer.shutdownNow();
            }
        }catch (Exception e){
            Logger.error("[TouchAccuracy] (Cleanup) failed to shutdown timer");
        }
    }

    private void finishHardwareIsntAvailable() {
        isTestDone = true;
        cleanUp();
        if (mDiagnosticsProxy != null){
            // Reports CANCELED only when a proxy exists, then closes the activity.
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason( "Hardware isn't available"));
        }
        finish();
    }

    @Override
    public void InitTestDefaultParams() {
        super.InitTestDefaultParams();


        m_testParam1 = getString(R.string.touch_accuracy_toast);
        m_testParam2 = "true";
        m_testParam3 = 500;
        m_testParam5 = 90;
        m_testTimeout = 2000;
        m_testParam6 = "#FFFFFF";
    }

    @Override
    public void OverrideTestDefaultParams(JSONObject testParams) {
        super.OverrideTestDefaultParams(testParams);

        initTestKey("testParam03", testParams );
        initTestKey("testParam06", testParams);
        initTestKey("testParam05", testParams);
    }

    public void add_average(){
        // The tap is a hit when it lies in the image box; with a 200x200 image, the middle bounds
        // below are 50..150 on both axes, so a tap at (x+100, y+100) adds 100 and one at (x+10,
        // y+10) adds 90.
        if((touch_x >= (x+left_x) && touch_x <= (x+right_x)) && (touch_y >= (y+up_y) && touch_y <= (y+down_y))){
            if((touch_x >= x+x_left_middle && touch_x <= (x+x_right_middle)) && (touch_y >= y+y_up_middle && touch_y <= (y+y_down_middle)) ) {
                average = average + 100;
                Logger.debug("middle of image");
            }
            else {
                average = average + 90;
                Logger.debug("in image");
            }
            if(vibrate)VibratePhone(ctx);
            isLast=true;
        }else{
            isLast=false;
            // score drops by 10 for each eighth of the distance between the image and the screen edge
            leftspace = (x + left_x) / 8;
            rightspace = (screen_width - (x + right_x)) / 8;
            upspace = (y + up_y) / 8;
            downspace = (screen_hight - (y + down_y)) / 8;
            // Rings are tried from i = 0 outward, and the first ring that holds the tap adds (8 -
            // i) * 10: ring 1 adds 70 and ring 8 adds 0; a tap outside every ring adds nothing.
            for (int i=0;i<=8;i++){
                if((touch_x >= (x+50)-(leftspace*i) && touch_x <= (x+right_x)+(rightspace*i)) && (touch_y >= (y+up_y)-(upspace*i) && touch_y <= (y+down_y)+(downspace*i))){
                    average = average + ((8-i)*10);
                    break;
                }
            }
            Logger.debug("out of image");
        }
        // A new spot is picked before the image is shown again, so every scored tap moves the
        // target.
        getscreenwidth_height();
        iconImg.setX(x);
        iconImg.setY(y);
        iconImg.setVisibility(View.VISIBLE);
    }

    public void getscreenwidth_height() {
        if(width == 0) {
            this.mdisp.getSize(this.size);
            this.mdisp.getSize(this.size);
            // Before the first focus change: with a 1080-pixel-wide screen, nextInt(715) + 100
            // gives x in 100..814.
            this.x = this.r.nextInt(Math.max(this.size.x - 365, 78)) + 100;
            this.y = this.r.nextInt(Math.max(this.size.y - 400 - this.nSkipButtonDeadZone, 108)) + 100;
        } else {
            this.mdisp.getSize(this.size);
            this.mdisp.getSize(this.size);
            // With a 200-pixel image (width 220) on a 1080-pixel screen, nextInt(776) + 100 gives
            // 100..875, so the right edge stays at or below 1075; nextInt needs a positive bound,
            // so the screen must exceed width + 84.
            this.x = this.r.nextInt(this.size.x - this.width - 84) + 100;
            this.y = this.r.nextInt(this.size.y - this.height - 84 - this.nSkipButtonDeadZone) + 100;
        }

        // Saved for the ring arithmetic in add_average.
        this.screen_width = (float)this.size.x;
        this.screen_hight = (float)this.size.y;
    }

    @Override
    public void internalOnTestCancel() {
        // Reports ABORTED with the static m_cancelMsg, which onBackPressed sets before cancelling.
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();
        mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
        finish();
    }

    @Override
    public void internalOnTestStart(JSONObject testParams) {
        InitTestDefaultParams();
        OverrideTestDefaultParams(testParams);
        // A fresh scheduler is needed each run because cleanUp shuts the previous one down.
        timer = Executors.newSingleThreadScheduledExecutor();
        touch_x=0; touch_y=0;
        average=0;
        leftspace=0; rightspace=0; upspace=0; downspace=0;
        m_bIsOnPauseCalledAfterTestDone = false;

        try{
            toastparams = m_jsonTestParams.getString("testParam01");
        }catch(Exception x){
            toastparams = getString(R.string.touch_accuracy_toast);;
        }
        try{
            // Delay is in seconds; when "timeout" can't be read, the fallback is 2000 seconds.
            timer.schedule(Timeout,m_jsonTestParams.getInt("timeout"),TimeUnit.SECONDS);
        }catch (Exception x){
            timer.schedule(Timeout,2*1000,TimeUnit.SECONDS);
        }
        try {
            amount_of_targets = m_jsonTestParams.getInt("testParam03");
        }catch (Exception e) {
            // This fallback, not m_testParam3, applies when testParam03 can't be read as an int.
            amount_of_targets = 5;
        }
        try{
            vibrate = m_jsonTestParams.getBoolean("testParam02");
        }
        catch (Exception x) {
            vibrate = true;
        }
        try{
            threshold = m_jsonTestParams.getInt("testParam05");
        }
        catch (Exception x) {
            threshold = 90f;
        }

        targets=amount_of_targets;

        try{
            BackgroundColor = m_jsonTestParams.getString("testParam06");
        }
        catch(Exception e){
            BackgroundColor = "#FFFFFF";
        }

        // Shows the instruction toast once, after the next layout pass, when the toolbar position
        // is known; the listener removes itself so the toast is not repeated.
        layoutBtns.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                toast = Toast.makeText(ctx, toastparams, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0,
                        layoutBtns.getTop() - layoutBtns.getHeight());
                toast.show();
                layoutBtns.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        try {
            if (container == null) {
                container = findViewById(R.id.container);
            }

            // parseColor throws on an unparseable string; the catch logs it and leaves the
            // background as it was.
            int i = Color.parseColor(BackgroundColor);
            container.setBackgroundColor(i);
        }
        catch (Exception z){
            Logger.error("[TouchAccuracy] (internalOnTestStart) failed to get background color " + z);
        }

            // Fixed pixel hit box used until onWindowFocusChanged replaces it with the image's
            // measured bounds.
            up_x = 90f; up_y = 100f;
            left_x = 10f;   left_y = 210f;
            down_x = 170f;  down_y = 390f;
            right_x = 265f; right_y = 290f;
            x_left_middle=95f;        x_right_middle=185f;
            y_up_middle=185f;         y_down_middle=275f;
    }

    @Override
    public void internalTestDone(boolean bRes, boolean bTimedOut) {

        // One last buzz when the final scored tap was a hit.
        if(isLast ==true && vibrate==true){
            VibratePhone(ctx);
        }
        m_bIsOnPauseCalledAfterTestDone = true;
        cleanUp();

        // PASS on success; otherwise FAIL, with bTimedOut choosing the reason text.
        if (bRes) {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
        } else {
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(bTimedOut ?  "Timeout" :  "Test Failed"));
        }

        (((TouchAccuracy) ctx)).finish();
    }

    public boolean istablet() {
        // True when the screen-size bits of screenLayout are LARGE or bigger.
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void onBackPressed() {
        // Cleans up before the cancel path runs and stores the message that internalOnTestCancel
        // reports.
        cleanUp();
        TestLibraryActivity.m_cancelMsg = "Back key pressed";
        onTestCancel();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            // Window features must be requested before setContentView below.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }catch(Exception x){
            Logger.error("[TouchAccuracy]  failed to request FEATURE_NO_TITLE" + x);
        }

        setContentView(R.layout.activity_touch_accuracy);

        ctx = TouchAccuracy.this;
        layoutBtns = (RelativeLayout) findViewById(R.id.layout_toolbar);                    //get the buttons panel
        layoutBtns.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Measured once, on the toolbar's first layout, then the listener detaches.
                nSkipButtonDeadZone = layoutBtns.getHeight() + 40;
                layoutBtns.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mDiagnosticsProxy.ready();

        // Without a touchscreen, the test reports CANCELED and finishes.
        if (!this.getPackageManager().hasSystemFeature("android.hardware.touchscreen")) {
            finishHardwareIsntAvailable();
        }

        container = findViewById(R.id.container);
        r = new Random();
        size = new Point();
        mdisp = getWindowManager().getDefaultDisplay();
        // width is still 0 here, so the first placement uses the fixed-margin formula.
        getscreenwidth_height();

        iconImg =  findViewById(R.id.bullseye);
        try {
            iconImg = findViewById(R.id.bullseye);
            // Load failures are logged only; the layout's own image stays in place.
            SvgDrawable svgDrawable_img = m_ResourceLoader.GetSVGResourceFromDevice("bullseye.svg");
            iconImg.setImageDrawable(svgDrawable_img.getDrawable());
        }
        catch (Exception e)
        {
            Logger.error("[TouchAccuracy] failed to get svg " + e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is counted; every event is consumed.
        switch(event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                // With targets = 5, taps 1–4 leave counts 4..1 and are scored, and tap 5 reaches 0
                // and divides the sum by 4; with targets = 1 the float division is 0/0, giving
                // NaN, which fails the comparison.
                amount_of_targets--;
                if(amount_of_targets > 0) {
                    touch_x = event.getX();
                    touch_y = event.getY();
                    add_average();
                }
                else {
                    resultExtra = average/(targets-1);
                    Logger.debug("average = " + resultExtra);
                    // Taps after the end keep the count falling but can't report twice.
                    if (!isTestDone) {
                        isTestDone = true;
                        internalTestDone((resultExtra >= threshold), false);
                    }
                }

        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        width = (iconImg.getWidth()+20);
        height = iconImg.getHeight()+80;

        left_x = 0f;
        right_x = (iconImg.getWidth());
        up_y = 0f;
        down_y = (iconImg.getHeight());
        // The middle region is the central half on each axis: with right_x = 200, it spans
        // 50..150.
        x_left_middle=(right_x/4);        x_right_middle=(x_left_middle*3);
        y_up_middle=(down_y/4);         y_down_middle=(y_up_middle*3);


        iconImg.setVisibility(View.VISIBLE);

        iconImg.setX(x);
        iconImg.setY(y);
        iconImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * When the scheduled delay passes, reports a failed result with the timed-out flag set.
     */
    public Runnable Timeout = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false, true);
        }
    };

    public boolean isFirst = true;
    /**
     * Set by cleanUp and onTouchEvent so that only one result is reported.
     */
    public boolean isTestDone = false;
}
