/*
 * Drives voice-call tests through telephony call-state callbacks. Outgoing and Incoming each
 * register a call-state listener on the main looper. The listener uses bCalled to track whether
 * the call has started and enqueues a state object at each transition. On the idle state after a
 * call, it reads the newest call-log entry's duration, sends "done" and unregisters. When a
 * hang-up delay is given, entering the off-hook state schedules HangupCall, which ends the active
 * call after that delay.
 */
package com.dortatix.framework.services.device.helpers.connectivity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dortatix.framework.services.device.helpers.TestObject;

import app.res.ids.promise.Promise;
import app.text.format.helpers.MessageFormatter;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VoiceCallTests
{
	/**
	 * Schedules the hang-up on a new single-thread scheduled executor nHangupAfter ms later.
	 * Through reflection it calls TelephonyManager's declared getITelephony, then endCall on the
	 * returned object. Every failure, such as either method being absent, is swallowed, and the
	 * call then simply continues.
	 */
	public void HangupCall( final Context ctx, int nHangupAfter )
	{
		(Executors.newSingleThreadScheduledExecutor( )).schedule( new Runnable( )
		{
			@Override
			public void run( )
			{
				try
				{
					TelephonyManager telephonyService = (TelephonyManager) ctx.getSystemService( Context.TELEPHONY_SERVICE );
					Method method = telephonyService.getClass().getDeclaredMethod( "getITelephony" );
					method.setAccessible( true );
					Object telephonyObj = method.invoke( telephonyService );
					method = telephonyObj.getClass().getMethod( "endCall" );
					method.invoke( telephonyObj );
				}
				catch ( Exception e )
				{
				}
			}
		}, nHangupAfter, TimeUnit.MILLISECONDS );
	}

	// --------------------------------------------------------------------------------------
	public class Outgoing extends TestObject
	{
		public TelephonyManager m_telephonyMgr = null;

		///---------------------------------------------------------------------------------------
		public Outgoing(short nTaskId, int nExpiration, Context ctxContext, Promise cbcbDispatcherCallback, Object... arrExecutionArgs)
		{
			super(nTaskId, nExpiration, ctxContext, cbcbDispatcherCallback, arrExecutionArgs);
		}

		//
		//Executes the test
		//@param (Object...) arrExecutionArgs: The phone number, and how long to wait until hanging up
		//@returns bool: Was the operation successful?
		//
		@Override
		public boolean Execute( Object... arrExecutionArgs )
		{
			// With no arguments, false is returned and nothing is registered.
			boolean bExecuted = false;
			if ( arrExecutionArgs.length > 0 )
			{
				final TelephonyManager tm = (TelephonyManager) m_ctxContext.getSystemService( Context.TELEPHONY_SERVICE );
				final String strNum = (String) arrExecutionArgs[0];
				Runnable runListener;
				
				// Argument 0 is the number to dial; argument 1, when present, must be an Integer
				// hang-up delay in ms, and without it -1 disables hang-up.
				if ( arrExecutionArgs.length > 1 )
				{
					final int nCallTimout = ((Integer) arrExecutionArgs[1]);
					runListener = new Runnable( )
					{
						@Override
						public void run( )
						{
							tm.listen( new OutCallListener( strNum, nCallTimout ), PhoneStateListener.LISTEN_CALL_STATE );
						}
					};
				}
				else
				{
					runListener = new Runnable( )
					{
						@Override
						public void run( )
						{
							tm.listen( new OutCallListener( strNum, -1 ), PhoneStateListener.LISTEN_CALL_STATE );
						}
					};
				}

				(new Handler( m_ctxContext.getMainLooper( ) )).post( runListener );

				bExecuted = true;
			}

			return bExecuted;
		}

		//
		// Call state listener
		//
		public class OutCallListener extends android.telephony.PhoneStateListener
		{
			/**
			 * bCalled separates the first idle callback, which places the call, from the idle that
			 * follows the call's end.
			 */
			public boolean bCalled = false;
			public String sNumber = "";
			public int m_nCallTimout = -1;
			public OutCallListener(String strNum, int nCallTimout)
			{
				sNumber = strNum;
				m_nCallTimout = nCallTimout;
			}

			@Override
			public void onCallStateChanged( int ringingCallState, String arg1 )
			{
				super.onCallStateChanged( ringingCallState, arg1 );
				// Off-hook means the dialled call is active; this object uses the lowercase key
				// state.
				if ( ringingCallState == TelephonyManager.CALL_STATE_OFFHOOK )
				{
					//Call when the call is in progress
					bCalled = true;
					JSONObject joResult = new JSONObject();
					try
					{
						joResult.put( "state", "in_call" );
					}
					catch ( Exception e )
					{
					}
					Enqueue( joResult );
					// The delay counts from off-hook; for example, 5000 hangs up 5 s into the
					// call.
					if ( m_nCallTimout > -1 )
						getOuter().HangupCall( m_ctxContext, m_nCallTimout );
				}
				else if ( ringingCallState == TelephonyManager.CALL_STATE_IDLE )
				{
					JSONObject joResult = new JSONObject();
					try
					{
						if ( bCalled )
						{
							//When the idle call arrives after the call in progress event, it means that the call ended!							
							Thread.sleep( 1000 ); // so that call log is updated
							// Sorting by DATE descending makes the first row the newest entry,
							// taken as the call that just ended; its DURATION column is in
							// seconds.
							Cursor callCursor = m_ctxContext.getContentResolver( ).query( CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC" );
							callCursor.moveToFirst( );
							long uCallDuration = callCursor.getLong( callCursor.getColumnIndex( CallLog.Calls.DURATION ) );

							joResult.put( "Duration", uCallDuration );
							joResult.put( "State", "idle" );
							Enqueue( joResult );
							EnqueueResult( "done" );
							((TelephonyManager) m_ctxContext.getSystemService( Context.TELEPHONY_SERVICE )).listen( this, PhoneStateListener.LISTEN_NONE);	
						}
						else
						{
							// The first idle callback places the call with ACTION_CALL;
							// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-activity
							// context.
							Intent intent = new Intent( Intent.ACTION_CALL );
							intent.setData( Uri.parse( "tel:" + sNumber ) );
							intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
							m_ctxContext.startActivity( intent );
							
							//When the first call occurs (by us) it means that the call is about to start
							bCalled = true;
							// "ready" reports that the call was requested, before it goes
							// off-hook.
							joResult.put( "State", "ready" );
							Enqueue( joResult );
						}
					}
					catch( Exception e )
					{
						// Exceptions only reach the Android log, so in that case the test never
						// sends a result.
						Log.d( "MCELog", MessageFormatter.format( "Exception is " ).append( e.getClass( ).getSimpleName( ) ).toString( ) );  
					}
				}
			}
		}

		private VoiceCallTests getOuter( )
		{
			// Gives the nested listener access to the enclosing VoiceCallTests, whose HangupCall
			// it schedules.
			return VoiceCallTests.this;
		}
	}

	// --------------------------------------------------------------------------------------
	public class Incoming extends TestObject
	{
		public Incoming(short nTaskId, int nExpiration, Context ctxContext, Promise cbcbDispatcherCallback, Object... arrExecutionArgs)
		{
			super(nTaskId, nExpiration, ctxContext, cbcbDispatcherCallback, arrExecutionArgs);
		}

		//
		//Executes the test
		//@param (Object...) arrExecutionArgs: Hang up this many milliseconds after the call is accepted (or -1 to never hang up)
		//@returns bool: Was the operation successful?
		//
		@Override
		public boolean Execute( Object... arrExecutionArgs )
		{
			Runnable runListener;
			
			//Attach the call state listener to the telephony service on the main thread
			Handler theHandler = new Handler( m_ctxContext.getMainLooper( ) );
			final TelephonyManager tm = (TelephonyManager) m_ctxContext.getSystemService( Context.TELEPHONY_SERVICE );
			
			// Argument 0 is an optional Integer hang-up delay in ms; when it is missing, -1
			// disables hang-up.
			if ( arrExecutionArgs.length > 0 )
			{
				final int nCallTimout = ((Integer) arrExecutionArgs[0]);
				runListener = new Runnable( )
				{
					@Override
					public void run( )
					{
						tm.listen( new InCallListener( nCallTimout ), PhoneStateListener.LISTEN_CALL_STATE );
					}
				};
			}
			else
			{
				runListener = new Runnable( )
				{
					@Override
					public void run( )
					{
						tm.listen( new InCallListener( -1 ), PhoneStateListener.LISTEN_CALL_STATE );
					}
				};
			}
			// True is returned at once, before the posted runnable has registered the listener.
			theHandler.post( runListener );
			return true;
		}

		// --------------------------------------------------------------------------------------------------
		//
		//Listener for incoming calls
		//
		public class InCallListener extends PhoneStateListener
		{
			/**
			 * Set only by the ringing state, so an idle before any ring reports ready and an idle
			 * after a call reports its duration.
			 */
			public boolean bCalled = false;
			public int m_nCallTimout = -1;

			public InCallListener(int nCallTimout)
			{
				m_nCallTimout = nCallTimout;
			}

			@Override
			public void onCallStateChanged( int ringingCallState, String strNum )
			{
				super.onCallStateChanged( ringingCallState, strNum );
				if ( ringingCallState == TelephonyManager.CALL_STATE_RINGING )
				{
					//Call when the call is ringing
					bCalled = true;
					JSONObject joData = new JSONObject();
					try
					{
						joData.put( "State", "ringing" );
					}
					catch ( Exception e )
					{
					}
					Enqueue( joData );
				}
				
				if ( ringingCallState == TelephonyManager.CALL_STATE_OFFHOOK )
				{
					//Call when the call is in progress
					JSONObject joData = new JSONObject();
					try
					{
						joData.put( "State", "accepted" );
					}
					catch ( Exception e )
					{
					}
					Enqueue( joData );
					
					// For incoming calls, the hang-up delay counts from acceptance.
					if ( m_nCallTimout > -1 )
						getOuter().HangupCall( m_ctxContext, m_nCallTimout );
				}
				else if ( ringingCallState == TelephonyManager.CALL_STATE_IDLE )
				{
					JSONObject joData = new JSONObject();
					try
					{
						if ( bCalled )
						{
							//When the idle call arrives after the call in progress event, it means that the call ended!
							Thread.sleep( 1000 ); // so that call log is updated

							// Same newest-first call-log read as in Outgoing; exceptions here are
							// swallowed, so the test then sends no result.
							Cursor callCursor = m_ctxContext.getContentResolver( ).query( CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC" );
							callCursor.moveToFirst( );
							long uCallDuration = callCursor.getLong( callCursor.getColumnIndex( CallLog.Calls.DURATION ) );

							joData.put( "Duration", uCallDuration );
							joData.put( "State", "idle" );
							Enqueue( joData );
							EnqueueResult( "done" );
							((TelephonyManager) m_ctxContext.getSystemService( Context.TELEPHONY_SERVICE )).listen( this, PhoneStateListener.LISTEN_NONE);	
						}
						else
						{
							// An idle before any ringing, such as the state seen right after
							// registration, only reports ready and keeps listening.
							joData.put( "State", "ready" );
							Enqueue( joData );
						}
					}
					catch ( Exception e )
					{
					}
				}
			}

		}

		private VoiceCallTests getOuter( )
		{
			return VoiceCallTests.this;
		}
	}
}
