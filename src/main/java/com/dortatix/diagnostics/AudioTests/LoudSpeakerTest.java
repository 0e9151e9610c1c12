/*
 * Runs a loudspeaker check as an Android activity. onCreate wires the views and audio service and
 * signals readiness to the diagnostics proxy. internalOnTestStart reads parameters, switches audio
 * to in-call mode with speakerphone on, adjusts the music volume and schedules playback plus a
 * timeout. After the play time the looping sound stops, the saved mode is restored, and the user
 * is asked through the proxy whether it was heard. The answer or a timeout ends the test, and both
 * finalizing methods report to the proxy, restore the saved volume and finish the activity.
 */
package com.dortatix.diagnostics.AudioTests;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoudSpeakerTest extends TestLibraryActivity implements DiagnosticsInterface {

    // GUI
    public TextView header = null;
    public ScrollView mScrollView;
	public TextView mTextStatus;
    
    // Members
    public AudioManager audioManager;
    /**
     * Looping player for the test sound, obtained fresh in internalOnTestStart; the stop path in
     * SpeakerTest checks it for null.
     */
    public MediaPlayer m_player;
    /**
     * Set only after the mode and speakerphone were changed, so SpeakerTest(false) restores
     * m_nStartMode and m_bSpeakerOn only when they hold saved values.
     */
    public boolean m_bSettingsChanged = false;
    /**
     * Static reference to the current activity, set at the end of onCreate and passed to
     * SpeakerTest and askUser from the scheduled runnables.
     */
    public static Context ctx; 
    /**
     * Play duration in milliseconds from testParam02, default 15000; it is scheduled in whole
     * seconds, so 15000 becomes 15 and 1500 becomes 1.
     */
    public int m_timeToPlaySound;
    /**
     * Set to 1 in internalOnTestStart and only used as the argument of the askDescription format
     * string.
     */
    public int m_maxNumOfSpeakerTimes;
    
    /**
     * Music stream volume captured before the test, written back by both internalOnTestCancel and
     * internalTestDone.
     */
    public int originalVolume;
    public int maxLevel;
	/**
	 * Target volume percent, default 100, applied only when volumeIncrease is true.
	 */
	public int volumeLevel;
	/**
	 * Current volume as a percent of maxLevel, computed in integer arithmetic before being stored
	 * as a double.
	 */
	public double originalPercent;
	public boolean volumeIncrease;
	
	
    /**
     * Audio mode and speakerphone state saved before the test forces in-call mode with the speaker
     * on.
     */
    public int m_nStartMode = 0;
    public boolean m_bSpeakerOn = false;
    public final int m_timeToSpeakerTesting = 0;
    
    /**
     * Created once with the class and reused across runs, unlike timer and stopSoundAndDisplayMsg,
     * which internalOnTestStart recreates each run.
     */
    public static ScheduledExecutorService startSound = Executors.newSingleThreadScheduledExecutor();
    /**
     * stopSoundAndDisplayMsg ends playback, timer holds the overall timeout, and alertTimer holds
     * the answer timeout started when the question is shown.
     */
    public static ScheduledExecutorService stopSoundAndDisplayMsg;
    public static ScheduledExecutorService alertTimer;
    public static ScheduledExecutorService timer;
        
    /**
     * Needs m_player and stopSoundAndDisplayMsg already set by internalOnTestStart; after starting
     * playback it schedules the stop-and-ask step m_timeToPlaySound/1000 seconds later.
     */
    public Runnable startSoundRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            SpeakerTest(ctx, true);
            stopSoundAndDisplayMsg.schedule(displayMsgRunnable, m_timeToPlaySound / 1000, TimeUnit.SECONDS);
        }
    };
        
    /**
     * Stops the sound and restores the audio mode first, then posts the question to the main
     * thread.
     */
    public Runnable displayMsgRunnable = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            SpeakerTest(ctx,false);
            DisplayTestMessage(true);
        }
    };
    
    /**
     * Shared by timer and alertTimer, so either timeout ends the test as not passed with isTimeOut
     * true.
     */
    public Runnable testCancel = new MCERunnable(mThrowableHandler) {
        @Override
        public void mce_run() {
            TestDone(false, true);
        }
    };
        
    /*************************************************************************************************/
    // Init & Config
    /*************************************************************************************************/
    
    public void OverrideTexts()
    { 	
    	// If either key is missing, the exception skips the rest and defaults are used only for
    	// views that are still empty, so a title already read from the parameters is kept.
    	try 
    	{   		
    		header.setText(m_jsonTestParams.getString("testTitle"));
    		mTextStatus.setText(m_jsonTestParams.getString("testInstructions"));
    		
    	} 
    	catch (Exception e) 
    	{
    		if (header.getText().equals(""))
    		{
    			header.setText(m_testTitleStr);
    		}
    		
    		if (mTextStatus.getText().equals(""))
    		{
    			mTextStatus.setText(m_testInsturcionsStr);
    		}
    		
    		Logger.error("[LoudSpeakerTest] (OverrideTexts) Exception: " + e);
    	}
    }
    
    /**
     * Defaults are one playback, 15000 ms play time, a 20 second timeout and full volume with
     * adjustment on; internalOnTestStart reads its own values from m_jsonTestParams with the same
     * fallbacks for volume, adjustment and play time.
     */
    @Override
    public void InitTestDefaultParams()
    {
    	super.InitTestDefaultParams();
    	
    	m_testTitleStr 			=	getString(R.string.loud_speaker_test_header);
    	m_testInsturcionsStr 	= 	getString(R.string.loud_speaker_test_instructions);
    	m_testAskTitle 			= 	getString(R.string.loud_speaker_test_askHeader);
    	m_testDescriptionStr 	= 	getString(R.string.loud_speaker_test_description);
    	m_testParam1 			= 	1;
        m_testParam2 			= 	15000;
        m_testTimeout			=	20;
        m_volumeLevel 			= 	100;
        m_volumeIncrease		=	true;
    }

    /*************************************************************************************************/
    // Test Logic
    /*************************************************************************************************/
    
    @Override
    public void internalOnTestCancel() 
    {
        // Stops the sound and restores the audio mode before the executors are torn down.
        SpeakerTest(ctx, false);
        
        // Finalize test
        m_bIsOnPauseCalledAfterTestDone = true; // this will cause the Activity.onPause() to finish immediately
        // shutdownNow drops pending tasks, so testCancel cannot fire after the test has been
        // aborted.
        if (alertTimer != null) alertTimer.shutdownNow();
     	if (timer != null) timer.shutdownNow();
     	if (stopSoundAndDisplayMsg != null) stopSoundAndDisplayMsg.shutdownNow();
     	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0); // Reset volume
     	// The reason is m_cancelMsg, which onBackPressed sets to Back key pressed before calling
     	// onTestCancel.
     	mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
     	finish();
    }
    
    /**
     * Reports PASS, or FAIL with a reason, then cancels the timers, restores volume and speaker
     * mode and finishes; it dereferences timer and stopSoundAndDisplayMsg without a null check,
     * relying on internalOnTestStart having created them.
     */
    @Override
    public void internalTestDone(boolean fBRes, boolean isTimeOut)
    {	
        // Finalize test
        m_bIsOnPauseCalledAfterTestDone = true; // this will cause the Activity.onPause() to finish immediately
        DiagnosticsProxy localTempMallProxy = this.mDiagnosticsProxy;
        
        if (fBRes)
        {
        	localTempMallProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success")); 
        }
        else
        {
        	// A timeout from testCancel arrives as false, true and reads Timeout; a fail answer
        	// arrives as false, false and reads Test Failed.
        	String failReason = (isTimeOut) ? "Timeout" : "Test Failed";
        	localTempMallProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(failReason)); 
        }
        
        if (alertTimer != null) alertTimer.shutdownNow();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0); // Reset volume to the level before the test
        stopSoundAndDisplayMsg.shutdownNow();
        timer.shutdownNow();
        
        // Stops and releases the player, restores mode and speakerphone and deletes the sound file
        // after the result has been reported.
        SpeakerTest(ctx, false);
        finish();
    }
    
    /**
     * Order matters: defaults, then parameter overrides, then texts, then player and executors, so
     * the runnables scheduled at the end find everything in place.
     */
    @Override
    public void internalOnTestStart(JSONObject params) 
    { 	
    	// Init test parameters in case of failure in OverrideTestDefaultParams()
    	InitTestDefaultParams();
    	
 		// Override test parameters
 		OverrideTestDefaultParams(params);
 		
 		OverrideTexts();
 		
 		m_bIsOnPauseCalledAfterTestDone = false;
    	// A new player is fetched each run, since SpeakerTest(false) releases the previous one.
    	m_player = m_ResourceLoader.GetExternalFileMediaPlayer("audiotest_chaser.mp3", LoudSpeakerTest.class.getSimpleName() , true);
    	timer = Executors.newSingleThreadScheduledExecutor();
    	stopSoundAndDisplayMsg = Executors.newSingleThreadScheduledExecutor();
    	// Cleared so the finalizing methods skip it until the question starts an answer timeout.
    	alertTimer = null;
    	m_maxNumOfSpeakerTimes = 1;
    	
    	// Read JSON parameters
    	try {
    		volumeLevel = m_jsonTestParams.getInt("volumeLevel");
		} catch (JSONException e) {
			 volumeLevel = 100;
		}
		
      	try {
    		volumeIncrease =  m_jsonTestParams.getBoolean("volumeIncrease");
        } catch (JSONException e) {
        	volumeIncrease = true;
        }
    	
    	try {
    		  m_timeToPlaySound = m_jsonTestParams.getInt("testParam02");
    	} catch (Exception e) {
    		m_timeToPlaySound = 15000;
    	}
    	
        // set speaker on
        m_nStartMode = audioManager.getMode();
        m_bSpeakerOn = audioManager.isSpeakerphoneOn();
        
        // The current mode and speakerphone state are saved before switching, and
        // m_bSettingsChanged marks that restoring is needed.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(true);
        m_bSettingsChanged = true;
        
     // Get Audio Volume and Max Volume Levels
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        
     // If the desired volume level differs from the current volume level then set it
        if (volumeIncrease) {
        	// With originalVolume 8 and maxLevel 15, 800/15 gives 53, which differs from 100, so
        	// the volume becomes 100*15/100 = 15; a level of 50 would give 750/100 = 7.
        	originalPercent = (originalVolume * 100) / maxLevel;
        	if (originalPercent != volumeLevel) {
        		double newVolume = volumeLevel*maxLevel/100;
        		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVolume, 0);   	
            }
        }
        
        // Schedule test
        try 
        {        	      
        	// Playback starts at once on the static executor. If timeout is missing, getInt throws
        	// after playback was scheduled, so only the overall timeout is skipped and logged.
        	startSound.schedule(startSoundRunnable,0,TimeUnit.SECONDS);
        	timer.schedule(testCancel, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
        }
        catch(Exception e)
        {
        	 Logger.error("[LoudSpeakerTest] (onCreate) failed to schedule timer Exception: " + e);
        }	
    }
    
    	   
	/**
	 * The audio service is obtained here, before internalOnTestStart uses audioManager, and ctx is
	 * set before ready() is signalled to the proxy.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics_generic);
        
        header = (TextView)findViewById(R.id.generic_text_header);
        Typeface roboto = m_ResourceLoader.LoadFont("SEGOEUI.TTF");
        header.setTypeface(roboto);
        
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        mScrollView = (ScrollView)findViewById(R.id.generic_scroll_instructions);
        mTextStatus = (TextView) findViewById(R.id.generic_text_instructions);
        
        // Image loading failures are logged and the test continues without the icons.
        try
        {
            ImageView ivIcon = (ImageView) findViewById(R.id.generic_icon);
            ImageView ivMainImage = (ImageView) findViewById(R.id.generic_image_full);
            SvgDrawable svg = m_ResourceLoader.GetSVGResourceFromDevice("iconaudio.svg");
            SvgDrawable mainSVG = m_ResourceLoader.GetSVGResourceFromDevice("audioloudSpeaker.svg");
            
            ivIcon.setImageDrawable(svg.getDrawable());
            ivMainImage.setImageDrawable(mainSVG.getDrawable());
            
            // Software layer for SVG rendering
            ivIcon.setLayerType(1, null);
            ivMainImage.setLayerType(1, null);
        }
        catch(Exception e)
        {
            Logger.error("[LoudSpeakerTest] (onCreate) Exception: " + e);
        }
        
        ctx = this;
        mDiagnosticsProxy.ready();
    }
    
    /**
     * Both return true without adding items, so no menu entries exist and selections are consumed.
     */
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
    
    /**
     * Back is routed through the test cancel with a fixed reason instead of closing the activity
     * directly.
     */
    @Override
    public void onBackPressed()
    {
        m_cancelMsg = "Back key pressed";
        onTestCancel();
    }
    
    /**
     * true starts looping playback; false stops and releases the player, restores saved
     * speakerphone and mode if changed, and deletes the sound file. Exceptions are only logged, so
     * callers carry on.
     */
    private void SpeakerTest(Context context, boolean fStart)
    {	
        try
        {
        	if(fStart)
        	{
        		m_player.setLooping(true);
        	    m_player.start(); 
        	}
        	else
        	{
        		// No player when the sound could not be loaded; the mode is restored all the same.
        		if (m_player != null) {
        		    m_player.stop();
                    m_player.release();
        		}
                
                if(m_bSettingsChanged && audioManager != null)
                {
                    audioManager.setSpeakerphoneOn(m_bSpeakerOn);
                    audioManager.setMode(m_nStartMode);        
                }
                
                // Runs on every stop call, including when no player was loaded.
                m_ResourceLoader.DeleteSoundFile();
        	}
           
        }
        catch(Exception e)
        {
            Logger.error("[LoudSpeakerTest] (SpeakerTest) Exception: " + e);
        }
    }
    
    /**
     * Posts to the main looper because the caller, displayMsgRunnable, runs on the
     * stopSoundAndDisplayMsg executor thread; with fBRes false nothing is shown.
     */
    private void DisplayTestMessage(final boolean fBRes)
    {	
    	Handler mainHandler = new Handler(Looper.getMainLooper());
    	
    	Runnable myDisplayTestMessage = new MCERunnable(mThrowableHandler) {
            @Override
            public void mce_run() 
            {
            	if (fBRes)
                {
                    // Set Ask User params
                    try
                    {                           
                        // Two answers: passKey with id 1 and failKey with id 2; JSONObject.quote
                        // escapes each caption so the array text stays valid JSON.
                        JSONArray jsonQuestionsArray =  new JSONArray("[{\"caption\" : " + JSONObject.quote(m_jsonTestParams.getString("passKey")) +
                                								", \"id\" : \"1\"},{\"caption\" :" + JSONObject.quote(m_jsonTestParams.getString("failKey")) +
                                								", \"id\" : \"2\"}]");
                        ResponseCallback responseCallback = new ResponseCallback() 
                            											{
                                                                   		@Override
                                                                   	    public void onResponse(JSONObject response) 
                                                                   	    {
                                                                           int id;
                                                                           					// Only id 1 passes; id 2, any other id, or a missing
                                                                           					// or non-numeric id counts as a failure that is not
                                                                           					// a timeout.
                                                                           					try { id = Integer.parseInt(response.getString("id")); }
                                                                           					catch (Exception e) { id = 0; }
                                                                           					TestDone(id == 1, false);
                                                                   	    }
                        														};
                                                                
            			// The overall timeout is replaced by an answer timeout of alertTimeout
            			// seconds, both ending in testCancel. If alertTimeout is missing, the
            			// exception comes before the swap, so the overall timer keeps running.
            			int alertTimeout = m_jsonTestParams.getInt("alertTimeout");
            			timer.shutdownNow();
                        alertTimer = Executors.newSingleThreadScheduledExecutor(); //Start alert 
                        alertTimer.schedule(testCancel, alertTimeout, TimeUnit.SECONDS);
                        
                        mDiagnosticsProxy.askUser(
                        			m_jsonTestParams.getString("askTitle"), 
                        			String.format(m_jsonTestParams.getString("askDescription"), Integer.valueOf(m_maxNumOfSpeakerTimes)),
                        			"normal", 
                        			jsonQuestionsArray, 
                        			responseCallback, ctx);
                        
                    } 
                    catch (Exception e){Logger.error("[LoudSpeakerTest] (DisplayTestMessage) Exception: " + e);}
                }
            }
    	};
    	
    	mainHandler.post(myDisplayTestMessage);
    }
}
