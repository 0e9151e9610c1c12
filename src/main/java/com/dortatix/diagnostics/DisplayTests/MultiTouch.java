package com.dortatix.diagnostics.DisplayTests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;

import app.common.util.log.Logger;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MultiTouch extends TestLibraryActivity implements DiagnosticsInterface { 

    public static Context ctx;

    public static final int SIZE = 60;

    public Canvas canvas;
    public Paint paint;
    public int pointer;
    public boolean ACTION_POINTER_UP;
    public boolean ACTION_UP;
    public int amount_of_fingers;
    public String BackgroundColor;
    public String[] string_colors;
    public int[] colors;
    public int max_amount_of_fingers;
    public float coordx, coordy;
    public static ScheduledExecutorService timer;
    public RelativeLayout Relative_layout;
    public boolean multitouch = false;
    // The display width and height used for the background bitmap, assuming fullscreen is the best option for the app.
	public int width, height;
	public Bitmap bg;
	public boolean display_fingers_num;
	public TextView fingers_num;
	public boolean ismoved = false;
	public int min_fingers;
	public String[] min_max;
	public int max_fingers;
	public TextView test_countdown_Timer;
	public int count_timer;
	
    public SparseArray<PointF> mActivePointers;
    
    public int index;
	public Object m_testParam3;
	public Object m_testParam4;
	public Object m_testParam5;
	public boolean multi = false;
	public PointF oneTouchPoint = null;
	public PointF f;
	public int i = 0;

	public HashMap<Integer, Integer> colorsMap = new HashMap<Integer, Integer>();

	// fails the test when the timeout expires
	public Runnable Timeout = new MCERunnable(mThrowableHandler) {
		@Override
		public void mce_run() {
			TestDone(false, true);
		}
	};

	@Override
	public void InitTestDefaultParams()
	{
        super.InitTestDefaultParams();
        m_testTitleStr		= getString(R.string.multi_touch_header);
        m_testInsturcionsStr = getString(R.string.multi_touch_instructions);
        m_testTimeout		= 10;
        m_testParam1			= 2; //max_fingers to present
        m_testParam2			= "#FF0000:#FF00FF:#9900FF:#0000FF:#00F0FF:#33CCCC:#00FF00:#FF9000:#FFFF00:#FFFFFF"; //circle colors
        m_testParam3			= 10;
        m_testParam4		= "#000000"; // bk_color
        m_testParam5		= "true"; // displays count of fingers
	}

	@Override
	public void OverrideTestDefaultParams(JSONObject jsonData)
	{
        super.OverrideTestDefaultParams(jsonData);
        initTestKey("testParam03", jsonData);
        initTestKey("testParam04", jsonData);
        initTestKey("testParam05", jsonData);

	}

	public void OverrideTexts() {
	    try{
	        ((TextView) findViewById(R.id.multi_touch_header)).setText(m_jsonTestParams.getString("testTitle"));
	        ((TextView) findViewById(R.id.multi_touch_instructions)).setText(m_jsonTestParams.getString("testInstructions"));
	    } catch(Exception e) {
	        Logger.log("[MultiTouch] (OverrideTexts) failed to get param from Json Exception: "+e);
	    }
	}
	
	@Override
	public void internalOnTestStart(JSONObject jsonData) {
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonData);
		OverrideTexts();
		m_cancelMsg = "";
		mActivePointers = new SparseArray<PointF>();
		timer = Executors.newSingleThreadScheduledExecutor();
		paint = new Paint();// the paint fuction for lines and color change
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6.0F);
		index = 0;	// map the colors
		pointer = 0;// first pointer is 0
		amount_of_fingers = 0;
		fingers_num.setText("0");// display num of fingers
		ACTION_POINTER_UP = false;// first pointer don't need to go up
		ACTION_UP = false;// first pointer don't need to go up
        try {
            // The one-shot timeout runs on the executor thread and fails the test through
            // TestDone(false, true); if scheduling throws, the test has no timeout at all.
            timer.schedule(Timeout, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.log("[MultiTouch] (internalOnTestStart) failed to schedule timet Exception: "+e);
        }
	    try{
			//this is for getting the test prameters
	        max_amount_of_fingers = m_jsonTestParams.getInt("testParam01");// max_fingers to present
	    } catch (Exception e)
        {
	        Logger.log("[MultiTouch] (internalOnTestStart) failed to set max_amount_of_fingers Exception: "+e);
	        // Falls back to the same two-finger default that InitTestDefaultParams sets.
	        max_amount_of_fingers =2;	
        }
	    try{
	        count_timer = (int)m_jsonTestParams.getInt("timeout");// count down
	    } catch (Exception e)
        {
	        Logger.log("[MultiTouch] (internalOnTestStart) failed to set count_timer Exception: "+e);
	        count_timer = 10;	
        }
	    try{
	        BackgroundColor = m_jsonTestParams.getString("testParam04");//background color
	    } catch (Exception e)
        {

	        Logger.log("[MultiTouch] (internalOnTestStart) failed to change color Exception: "+e);
	        BackgroundColor = "#000000";
        }
	    // Needs width and height from onCreate and BackgroundColor from above; an invalid colour
	    // string makes parseColor throw here.
	    newcanvas();
        try
        {
            if (Relative_layout == null) {
                Relative_layout = (RelativeLayout) findViewById(R.id.circleViewID);
            }
            int bg_color = Color.parseColor(BackgroundColor);
            Relative_layout.setBackgroundColor(bg_color);
            (this.getWindow().getDecorView()).setBackgroundColor(bg_color);
        } catch (Exception e)
        {

            Logger.log("[MultiTouch] (internalOnTestStart) failed to change background color "+e);
        }

        try
            {
		//this is for getting the test prameters
    		display_fingers_num = m_jsonTestParams.getBoolean("testParam05");
        } catch (Exception e)
            {
        		Logger.log("[MultiTouch] (internalOnTestStart) failed to get display_fingers_num from Json Exception: "+e);
        		display_fingers_num = true;
            }
        if(display_fingers_num){
        	fingers_num.setVisibility(View.VISIBLE);
        }
        try{
            // If this fails, string_colors keeps its earlier value; on a first run it is null and
            // the next line throws.
            string_colors = m_jsonTestParams.getString("testParam02").split(":");//colors
        } catch (Exception e)
        {
            Logger.log("[MultiTouch] (internalOnTestStart) failed to change background color "+e);
        }
        colors = new int[string_colors.length];
		for(int i=0; i<string_colors.length; i++){
			colors[i] = Color.parseColor(string_colors[i]);	// put the prameter colors on the array
		}
        // countdown display of the remaining test time
	    new CountDownTimer(count_timer*1000, 1000) {
	             public void onTick(long millisUntilFinished) {
	            	 test_countdown_Timer.setText(String.valueOf(millisUntilFinished / 1000));// get counter every seconed
	             }
	             public void onFinish() {
	            	 test_countdown_Timer.setText("0");//done with the timer  

				}
	          }.start();
	}

	 	@Override
	    public void internalTestDone(boolean bTestPassed, boolean bTimedOut)
	    {
	        // Set before finishing so the pause that follows finish() is treated as part of
	        // completing the test.
	        m_bIsOnPauseCalledAfterTestDone = true;
	        // shutdownNow drops the pending Timeout so a passed test cannot also report a timeout
	        // later.
	        timer.shutdownNow(); // stop the timeout timer
			if(bTestPassed) mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
	        else if (bTimedOut) mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason("Timeout"));
	        else mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason("Test Failed"));
	        ((MultiTouch)ctx).finish();
	    }

	@Override
    public void internalOnTestCancel()
    {
		m_bIsOnPauseCalledAfterTestDone = true;
		if (timer != null) timer.shutdownNow(); // stop the timeout timer
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));

        finish();
    }

		/**
	 * At the first touch - drawing the first circle - 100f raduis of canvas at the right time and cordinate 
	 * Every further finger gets its own circle; moving fingers redraw their circles
	 */
	//**************************************************************************************
	  @Override
	  public boolean onTouchEvent(MotionEvent ev) {

		final int pointerIndex = ev.getActionIndex();	// pointer index to mark the finger order - first finger index zero (0)
		int pId = ev.getPointerId(pointerIndex);		// get pointer id to know fingers for ACTIOL_MOTION
		final int action = ev.getActionMasked();		// action
		// The bitmap is cleared on every event, so only circles drawn during this event stay
		// visible once drawCircle installs the bitmap as the layout background.
		canvas.drawColor(Color.parseColor(BackgroundColor));	// reset the canvas not to stuck previous points
		switch(action) {
		    case MotionEvent.ACTION_DOWN:
			// Color slots run 0..8 and wrap to 0, so the tenth colour of the default list is never
			// used; a colour list shorter than nine entries makes colors[...] throw in drawCircle,
			// which then falls back to white.
			if(!colorsMap.containsKey(pId)){	// if the color hasn't chosen - > in the index that's creat in colorMap choose color
			    if(index >= 9)	// if we want again color from the array and index its on the last place
				index = 0;	// go back to the first color 
			    colorsMap.put(pId, index);	// put the color in the colorMap on the index
			    index++;	// increase the color index 
			}
			f = new PointF();				// new point every touch
			f.x = ev.getX(pointerIndex);	// gets x
			f.y = ev.getY(pointerIndex);	// gets y
			// Kept so the first finger's circle can be redrawn once a second finger lands; it is
			// cleared on the first ACTION_POINTER_DOWN.
			oneTouchPoint = f;				// first touch function
			multitouch = false;
			// Drawn under id 0 rather than pId, so the first finger's colour is whatever colorsMap
			// holds for id 0.
			drawCircle(0, oneTouchPoint);	// draw the first cecle
		    break;

		    case MotionEvent.ACTION_POINTER_UP:
			ACTION_POINTER_UP = true;
			canvas.drawColor(Color.parseColor(BackgroundColor));// clearing the background not to stuck pointers
			fingers_num.setText("0");
			// falls through to the pointer down handling
		    case MotionEvent.ACTION_POINTER_DOWN:
			multitouch = true;
			fingers_num.setText(String.valueOf(ev.getPointerCount()));// display as TextView the number of fingers
			//assuming id's will not change, has to be check with heavy fingers testings.
			if(!colorsMap.containsKey(pId)){	// if the color hasn't chosen - > in the index that's creat in colorMap chosse color
			    if((int)index >= 9)	// if we want again color from the array and index its on the last place
				index = 0;	// go bak to the first color 
			    colorsMap.put(pId, index);	// put the color in the colorMap on the index
			    index++;	// increase the color index
			}
			if(oneTouchPoint!=null){ //check if there was a 1 finger this prevents preparation for multitouch problems
			    // for mismatch
			    multi = true;
			    ismoved = false;
			    drawCircle(0,oneTouchPoint); // draw the model to get ready to multi touch
			    oneTouchPoint = null; // clear the single touch point
			}					
			multi = true;
			f = new PointF();				// new point every touch
			f.x = ev.getX(pointerIndex);	// gets x
			f.y = ev.getY(pointerIndex);	// gets y
			ismoved = false; // for mismatch
			drawCircle(pId,f); // drawCircle
			int pointer_num = ev.getPointerCount();// get the number of pointers for tracking.
			// this condition used for getting the right amount of multitouch
			if(pointer_num > pointer){	// if the number of pointer bigger then last
				pointer=pointer_num;	// make the new point to be the last for the next pointer
			}
			else if((pointer_num == pointer) && (ACTION_POINTER_UP && !ACTION_UP)){// not a new finger	
				amount_of_fingers++;
				ACTION_POINTER_UP=false;
			}
		    break;

		    case MotionEvent.ACTION_CANCEL:
			// Runs on into the ACTION_UP handling, so a cancelled gesture resets the same state as
			// a release.
			fingers_num.setText("0");
		    case MotionEvent.ACTION_UP:	// reset the amount of figners for new test and background clear canvas 
			fingers_num.setText("0");
			ACTION_UP = true;
			canvas.drawColor(Color.parseColor(BackgroundColor));// clearing the background not to stuck pointers
			// Lets the next gesture build its finger count from zero; colorsMap and the colour
			// index are kept, so ids keep their colours across gestures.
			pointer=0;
			break;	
		    case MotionEvent.ACTION_MOVE:	// drawing the dots on the canvas that's moving with the fingers
			int pointerCount = ev.getPointerCount();
			fingers_num.setText(String.valueOf(ev.getPointerCount()));
			// Loops over pointer indexes, not ids, so colours follow index order. All points share
			// the same PointF f, and the last one written replaces the earlier stored points in
			// mActivePointers.
			for (int i = 0; i < pointerCount; i++) {	// the pointer index of ACTIOL MOVE is impoetent becase we can make inline circules so take all and move accordingly
			    ismoved = true;
			    f.x = ev.getX(i);	// gets x
			    f.y = ev.getY(i);	// gets y	    
			    drawCircle(i, f); // drawCircle
			}			
			break;
	    }
		return true;
	  }
	  private void drawCircle(int id, PointF p)
	  {
		int color;
		mActivePointers.put(id, p);	// put the poiner id in the array
        try{
		// colorsMap.get returns null for an id with no colour, and unboxing that null throws; the
		// catch turns this into a white circle.
		color = colors[colorsMap.get(id)];	// get the color each time
        } catch (Exception e)
        {
            Logger.log("[MultiTouch] (drawCircle) failed to change color "+e);
            color= Color.WHITE;

        }
		if((amount_of_fingers <= max_amount_of_fingers) && p!=null){	// if we want a certaen amount of fingers check if we reach that number
			coordx = p.x;					// x
			coordy = p.y;				// y
			paint.setColor(color);						// key vlue pair so the color get right

		    // Radius is a fixed 100 px in bitmap coordinates, which match the display size taken
		    // in onCreate.
		    canvas.drawCircle(coordx, coordy, 100, paint);	// draw the circle and clolr preperation
			int sdk = android.os.Build.VERSION.SDK_INT;
			// Installs the same bitmap as a new drawable on each call so the layout shows the
			// updated canvas.
			Relative_layout.setBackground(new BitmapDrawable(ctx.getResources(), bg));// draw the bk with the canvas dots
		}
		//if got to the expected fingers successfully, the test is done
	    if(pointer >= max_amount_of_fingers){
		TestDone(true, false);
	    }

	  }
	  
	// cancels the test when the device has no touch screen
    private void finishHardwareIsntAvailable()
    {
        if(mDiagnosticsProxy != null)
            mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Hardware isn't available"));
        finish();
    }
    
    // creat new canvas to pring the colors faster
	public void newcanvas(){
		// Full display size; createBitmap throws if either size is zero.
		bg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bg);
		canvas.drawColor(Color.parseColor(BackgroundColor));

	}
	@Override
	public void onBackPressed()
	{
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}

	


    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(R.layout.activity_multi_touch);
        Relative_layout = (RelativeLayout) findViewById(R.id.circleViewID);
        // get the screen resolution the get more smooth performence by creat a cavas for the colors so not to use a lot of cpu during test

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		height = size.y;
		width = size.x;
		//creat the width and height of the view 
		Relative_layout.setMinimumWidth(width);
		Relative_layout.setMinimumHeight(height);
		//timer
		test_countdown_Timer = (TextView) findViewById(R.id.test_countdown_Timer);
		fingers_num = (TextView) findViewById(R.id.fingers_num);
		fingers_num.setTextColor(Color.WHITE);//the font is white because of black screen
		test_countdown_Timer.setTextColor(Color.WHITE);
		// Set before any test callback that reads ctx, such as internalTestDone and drawCircle.
		ctx=this;
        mDiagnosticsProxy.ready();
        final TextView mutli_haeder = (TextView) findViewById(R.id.multi_touch_header);
        Typeface TypeKanit = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        mutli_haeder.setTypeface(TypeKanit);
        // check if the screen can be touched (if not - test is canceled)
        PackageManager pm = getPackageManager();
        boolean bIsTouchSupported = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        // On devices without a touch screen this reports CANCELED and finishes without starting
        // the test.
        if(!bIsTouchSupported)
            finishHardwareIsntAvailable();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

            return true;

    }
    

}
