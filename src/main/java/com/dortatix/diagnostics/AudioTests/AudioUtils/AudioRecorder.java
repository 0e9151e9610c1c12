/*
 * Records 8000 Hz mono 16-bit audio from the chosen microphone for a set time, then opens a
 * follow-up activity, plays the recording back and finally tears everything down. record() queues
 * the recording task and then the done task on one single-thread scheduler, so the done task
 * starts only after recording returns. Samples pass between the tasks through the static recorder
 * and m_vecRecorded fields. Play() schedules the teardown on a second scheduler, and close()
 * cancels that schedule and runs the teardown itself; the teardown posts the finish callback to
 * the main thread unless the test was canceled.
 */
package com.dortatix.diagnostics.AudioTests.AudioUtils;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.dortatix.diagnostics.AudioTests.MicrophoneTest;
import com.dortatix.diagnostics.DiagnosticsTestThrowableHandler;
import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.TestLibraryActivity;

import app.common.util.log.Logger;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioRecorder
{
	public boolean m_bShowBottomToolbar;
	public Activity m_ctx;
	public String m_InstructionsSecondActivity;
	public String m_headerSecondActivity;
	public Class m_activityToStart;
	
	public ScheduledExecutorService recordThread;
	public ScheduledExecutorService stopPlaying;

	public boolean m_bIsRecording,m_bIsPlaying,m_isTestCanceled;
	public static AudioRecord recorder;
	public static Vector<Short> m_vecRecorded;
	
	/**
	 * Recording length in ms, and part of the teardown delay in Play; the constructor replaces it
	 * only for a positive time, so 0 or -1 keeps 15000.
	 */
	public long m_uTimeToRecord = 15000;
	public int m_micToUse;
	/**
	 * Minimum AudioRecord buffer size in bytes for this format; recordSound asks for ten times
	 * this.
	 */
	public int N = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	public short[] buffer;
	public AudioTrack track = null;
	public Runnable m_onFinishRunnable = null;
	public DiagnosticsTestThrowableHandler mThrowableHandler;

	public Runnable m_recordRunnable = new MCERunnable(e -> mThrowableHandler.handleThrowable(e))
	{
		@Override
		public void mce_run()
		{
			recordSound();			
		}
	};

	public Runnable m_sendRecordDone = new MCERunnable(e -> mThrowableHandler.handleThrowable(e))
	{
		@Override
		public void mce_run()
		{	
			// recordSound's catch nulls the recorder, so a failed recording skips both the
			// follow-up activity and playback.
			if(recorder == null)
				return;
			// The activity start goes to the main looper, while Play runs here on the recording
			// thread.
			new Handler(m_ctx.getMainLooper()).post(new MCERunnable(mThrowableHandler)
			{
				
				@Override
				public void mce_run()
				{
					startSecondActivity(m_activityToStart);
				}
			});
			Play();
		}
	};

	public Runnable stopPlayingRunnable = new MCERunnable(e -> mThrowableHandler.handleThrowable(e))
	{
		@Override
		public void mce_run() 
		{
			recorder.stop();
			recorder.release();
			recorder = null;
			if(m_vecRecorded != null)
			{
				m_vecRecorded.clear();
				m_vecRecorded = null;
			}
			if(m_bIsPlaying)
				track.stop();
			
			if(track != null)
			{
				track.flush();
			    track.release();
			    track = null;
			}
			short[] shortBuffer = buffer;
			
			// The callback runs only if one was set through onFinish and close(true) has not
			// marked the test canceled.
			if(m_onFinishRunnable != null)
			{
				if(!m_isTestCanceled)
				{
					//execute onFinishRunnable
					try 
					{
						new Handler(Looper.getMainLooper()).post(new MCERunnable(mThrowableHandler)
						{
							
							@Override
							public void mce_run()
							{
								m_onFinishRunnable.run();
							}
						});
					}
					catch(Exception e)
					{
						Logger.info("[AudioRecorder] (stopPlayingRunnable) Exception: " + e, new Object[]{});
					}
				}
			}
		}
	};

	public AudioRecorder(long time, boolean bUseDefaultMic,Activity ctx, Class activityToStart, String headerSecondActivity, String InstructionsSecondActivity, DiagnosticsTestThrowableHandler throwableHandler,boolean bShowBottomToolbar)
	{
		mThrowableHandler = throwableHandler;
		m_InstructionsSecondActivity = InstructionsSecondActivity;
		m_headerSecondActivity = headerSecondActivity;
		m_ctx = ctx;
		m_bIsPlaying = false;
		m_isTestCanceled = false;
		m_bShowBottomToolbar = bShowBottomToolbar;
		stopPlaying = Executors.newSingleThreadScheduledExecutor();
		m_activityToStart = activityToStart;
		
		recordThread = Executors.newSingleThreadScheduledExecutor();
		// MIC when the default microphone is requested, otherwise the CAMCORDER source.
		m_micToUse = (bUseDefaultMic) ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.CAMCORDER;
		if(time > 0)
			m_uTimeToRecord = time;
		// Raises the priority of the constructing thread, not of the scheduler threads.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	}

	private void recordSound() 
	{
		if(m_vecRecorded == null)
			m_vecRecorded = new Vector<Short>();
		int i = 0;
		short[][] buffers = new short[256][160];

		try 
		{
			if (recorder != null)
				recorder = null;

			recorder = new AudioRecord(m_micToUse, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, N * 10);
			long recordStarted = System.currentTimeMillis();
			
			recorder.startRecording();
			
			// Stops on timeout or after a read that returned an error
			while (System.currentTimeMillis() - recordStarted < m_uTimeToRecord
					&& i != AudioRecord.ERROR_BAD_VALUE
					&& i != AudioRecord.ERROR_INVALID_OPERATION)
			{
				// Reads 32 samples at a time, 4 ms at 8000 Hz, so the default 15000 ms yields
				// roughly 3750 reads and 120000 samples.
				short[] buffer = new short[32];
				i = recorder.read(buffer, 0, buffer.length);
				for (int j = 0; j < buffer.length; j++) 
				{
					m_vecRecorded.add(buffer[j]);
				}
			}
			m_bIsRecording = false;
		}
		catch (Exception e)
		{
			if (recorder != null)
			{
				// Releases the half-built recorder and nulls it, which is the signal
				// m_sendRecordDone checks.
				recorder.release();
				recorder = null;
			}
			mThrowableHandler.handleThrowable(e);
		}
		finally 
		{
			m_bIsRecording = false;  
		}
	}
	
	private void startSecondActivity(Class activityToStart) 
	{
    	Intent intent = new Intent(m_ctx, activityToStart);
    	intent.putExtra("header", m_headerSecondActivity);
    	intent.putExtra("instructions", m_InstructionsSecondActivity);
    	intent.putExtra("showBottomToolbar", m_bShowBottomToolbar);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// Static flags are set before launch so MicrophoneTest and TestLibraryActivity see the
    	// second activity as opened.
    	MicrophoneTest.bIsSecondActivityOpened = true;
    	TestLibraryActivity.m_bIsOnPauseCalledAfterTestDone = true;
    	TestLibraryActivity.m_screenLock = false;
    	m_ctx.startActivity(intent);
	}
	
	public void Play() 
	{
		// Two bytes per sample, so the stream buffer holds the whole recording, e.g. 120000
		// samples give 240000 bytes.
		if (track == null) 
			track = new AudioTrack(AudioManager.STREAM_MUSIC,8000, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT,2 * m_vecRecorded.size(),AudioTrack.MODE_STREAM);
		if (buffer != null) 
			buffer = null;
		// Copies the boxed samples into the buffer field as a plain array for AudioTrack.write.
		buffer = new short[m_vecRecorded.size()];
		for (int i = 0; i < m_vecRecorded.size(); i++) 
		{
			buffer[i] = m_vecRecorded.get(i);
		}

		m_bIsPlaying = true;
		track.play();
		
		// Scheduled before write, so the timer counts from playback start: recording length plus
		// 1500 ms, 16500 ms by default.
		stopPlaying.schedule(stopPlayingRunnable, m_uTimeToRecord + 1500, TimeUnit.MILLISECONDS);
		track.write(buffer, 0, buffer.length);
	}
	
	public void close(boolean isTestCanceled)
	{
		// Drops the pending scheduled teardown, so the teardown runs here on the caller's thread
		// instead; once the scheduled one has run (it drops the recorder) there is none left.
		stopPlaying.shutdownNow();
		// Read by the teardown to decide whether the finish callback is posted.
		m_isTestCanceled = isTestCanceled;
		if(recorder != null)
			stopPlayingRunnable.run();
	}

	public boolean isPlaying() 
	{
		return m_bIsPlaying;
	}

	public boolean isRecording() 
	{
		return m_bIsRecording;
	}

	public void onFinish(Runnable runnable) 
	{
		// Stored only; the teardown reads it when it ends.
		m_onFinishRunnable = runnable;
	}

	public void record() 
	{
		// Both tasks share one worker thread, so m_sendRecordDone waits until recordSound returns.
		recordThread.schedule(m_recordRunnable, 0, TimeUnit.SECONDS);
		recordThread.schedule(m_sendRecordDone, 0, TimeUnit.SECONDS);
	}

	public void stop()
	{
		// Drops the queued done task and interrupts the worker; afterward the scheduler rejects
		// new tasks, so record() cannot be used again.
		recordThread.shutdownNow();
	}

}
