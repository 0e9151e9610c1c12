/*
 * Reports one-shot cellular readings: the current service state and the current signal strength.
 * Each Execute posts a runnable to the main looper that registers a PhoneStateListener with
 * TelephonyManager, and returns true immediately. The listener handles the callback it receives,
 * sends the values through Enqueue or EnqueueResult, and unregisters itself with LISTEN_NONE so
 * that it reports only once.
 */
package com.dortatix.framework.services.device.helpers.connectivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dortatix.framework.services.device.helpers.TestObject;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;
import app.text.format.helpers.MessageFormatter;

import org.json.JSONObject;

@SuppressLint( "NewApi" )

public class PhoneStateTests
{
	//
	//Returns the current service (network) state of the device
	//
	@Deprecated
	public class ServiceStateTest extends TestObject
	{
		public TelephonyManager m_telephonyMgr;
		public ServiceStateTest(short nTaskId, int nExpiration, Context ctxContext, Promise cbcbDispatcherCallback, Object... arrExecutionArgs)
		{
			super(nTaskId, nExpiration, ctxContext, cbcbDispatcherCallback, arrExecutionArgs);
			m_telephonyMgr = null;
		}

		@Override
		public boolean Execute( Object... arrExecutionArgs )
		{
			// Kept so the posted runnable can create the inner listener bound to this test
			// instance.
			final ServiceStateTest serviceStateTestObj = this;
			int nSdkVersion = Build.VERSION.SDK_INT;
			//Register the listener from the main thread
			(new Handler( m_ctxContext.getMainLooper( ))).post( new Runnable( )
			{
				@Override
				public void run( )
				{
					try
					{
						// This runs on the main thread, so the main looper is blocked for one
						// second before the listener is registered.
						Thread.sleep( 1000 );
					}
					catch ( InterruptedException e )
					{
						Logger.debug( "[PhoneStateTests] (Execute) failed to sleep current thread " + e );
					}
					((TelephonyManager) m_ctxContext.getSystemService( Context.TELEPHONY_SERVICE )).listen( serviceStateTestObj.new SignalStrengthListener( ), PhoneStateListener.LISTEN_SERVICE_STATE );
				}
			} );
			return true;
		}

		//
		//Listener for the service state change event
		//
		public class SignalStrengthListener extends PhoneStateListener
		{
			@Override
			public void onServiceStateChanged( ServiceState serviceState )
			{
				// The first service-state callback received ends the test.
				super.onServiceStateChanged( serviceState );
				JSONObject joServiceState = new JSONObject();
				try
				{
					//Insert the state
					int nServiceState = serviceState.getState( );
					// Any state other than the four handled constants is reported as "unknown".
					String sServiceState = "unknown";
					switch( nServiceState )
					{
						case ServiceState.STATE_EMERGENCY_ONLY:
							sServiceState = "emergency";
							break;
						case ServiceState.STATE_IN_SERVICE:
							sServiceState = "in_service";
							break;
						case ServiceState.STATE_OUT_OF_SERVICE:
							sServiceState = "out_of_service";
							break;
						case ServiceState.STATE_POWER_OFF:
							sServiceState = "radio_off";
							break;
					}
					joServiceState.put( "State", sServiceState );

					//Insert the manual selection flag
					joServiceState.put( "ManualSelection", serviceState.getIsManualSelection( ) );
				}
				catch ( Exception e )
				{
					// A failure while building the JSON still falls through, so a partial or empty
					// object is sent and the test still ends with "done".
					Logger.debug( MessageFormatter.format( "[PhoneStateTests] (onServiceStateChanged) failed to sleep current thread ", e ) );
				}

				//Send the notification and the result, and stop listening
				Enqueue( joServiceState );
				// Unregistering passes this same listener instance, the one registered in Execute.
				EnqueueResult( "done" );
				((TelephonyManager)m_ctxContext.getSystemService( Context.TELEPHONY_SERVICE )).listen( this, PhoneStateListener.LISTEN_NONE);	
			}
		}
	}

	///// ----------------------------------------------------------------------------------------------
	/////Returns the current signal strength on the GSM/CDMA network
	/////
	public class SignalStrengthTest extends TestObject
	{
		public TelephonyManager m_telephonyMgr;
		public SignalStrengthTest(short nTaskId, int nExpiration, Context ctxContext, Promise cbcbDispatcherCallback, Object... arrExecutionArgs)
		{
			super(nTaskId, nExpiration, ctxContext, cbcbDispatcherCallback, arrExecutionArgs);
			m_telephonyMgr = null;
		}

		@Override
		public boolean Execute( Object... arrExecutionArgs )
		{
			Logger.debug( "[SignalStrength] Executing" );
			final SignalStrengthTest theSignalStrengthTest = this;
			//Register the listener from the main thread
			(new Handler( m_ctxContext.getMainLooper( ) )).post( new Runnable( )
			{
				@Override
				public void run( )
				{
					Logger.debug( "[SignalStrength]  run()" );
					TelephonyManager theTelephonyManager =  ( (TelephonyManager)m_ctxContext.getSystemService( Context.TELEPHONY_SERVICE ));
					Logger.debug( "[SignalStrength]  Got TelephonyManager Service" );
					// Registration happens on the main looper, like ServiceStateTest.
					theTelephonyManager.listen( theSignalStrengthTest.new SignalStrengthListener( ), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS );
					Logger.debug( "[SignalStrength]  After TelephonyManager.listen(new SignalStrengthListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);" );
				}
			} );
			return true;
		}

		//
		//Listener for the signal strength change event
		//
		public class SignalStrengthListener extends PhoneStateListener
		{
			@Override
			public void onSignalStrengthsChanged( SignalStrength theSignalStrength )
			{
				super.onSignalStrengthsChanged( theSignalStrength );

				JSONObject joSignalStrength = new JSONObject();
				Logger.debug( "[SignalStrength]  in onSignalStrengthsChanged" );
				try
				{
					// Insert the signal strength
					if (theSignalStrength.isGsm()) 
					{
						Logger.debug( "[SignalStrength] GSM!" );
						// For GSM, 99 is the ASU value for an unknown or undetectable signal.
						if ( theSignalStrength.getGsmSignalStrength() == 99 ) 
						{
							joSignalStrength.put(  "Strength", "unknown" ); 
						}
						else 
						{
							// Converts ASU to dBm as 2 * ASU - 113; for example, ASU 15 gives -83
							// dBm.
							joSignalStrength.put( "Strength", theSignalStrength.getGsmSignalStrength() * 2 - 113 );
						}
					} 
					else 
					{
						Logger.debug( "[SignalStrength] Not GSM!" );
						// The CDMA reading is already in dBm.
						joSignalStrength.put( "Strength", theSignalStrength.getCdmaDbm() );
					}	
					Logger.debug( "[SignalStrength] Enquing resul done" );
					// The result is the Strength value itself, a number or "unknown", not the JSON
					// object. Unregistering follows inside the try, so if anything above throws,
					// the listener stays registered and handles the next change again.
					EnqueueResult( joSignalStrength.get( "Strength" ) );
					((TelephonyManager) m_ctxContext.getSystemService( Context.TELEPHONY_SERVICE )).listen( this, PhoneStateListener.LISTEN_NONE);	
				}
				catch ( Exception e )
				{
					Logger.debug( MessageFormatter.format( "[SignalStrength] Exception: ", e ) );
				}
			}
		}
	}
}
