/*
 * Measures network link quality for a test dispatcher: round-trip time to a URL, connection
 * latency and downlink throughput. Each test's Execute reads its arguments, starts the work on a
 * new thread and returns true at once. The measured value therefore arrives later through
 * EnqueueResult, while progress objects go through Enqueue. PingHost repeats timed HTTP connects,
 * races each one against a 3500 ms timer and averages the successes. LatencyTest times a single
 * connect. DownlinkTest streams a download until it ends or a time limit passes, then converts
 * bytes and elapsed time to Mbit/s.
 */
package com.dortatix.framework.services.device.helpers.connectivity;

import android.content.Context;
import android.os.Message;

import com.dortatix.framework.services.device.helpers.TestObject;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;
import app.text.format.helpers.MessageFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class LinkSpeedTests
{
	public class PingHost extends TestObject
	{
		public PingHost( short nTaskId, int nExpiration, Context ctxContext, Promise cbcbDispatcherCallback, Object... arrExecutionArgs )
		{
			super( nTaskId, nExpiration, ctxContext, cbcbDispatcherCallback, arrExecutionArgs );
		}

		@Override
		public boolean Execute( Object... arrExecutionArgs )
		{
			try
			{
				// Argument 0 is the URL; an Integer in argument 1 replaces the default count of
				// one ping.
				Pinger pngrPinger = new Pinger();

				//We might also want to change the amount of pings
				if ( arrExecutionArgs.length > 1 )
				{
					if ( arrExecutionArgs[1].getClass().equals( int.class ) || arrExecutionArgs[1].getClass().equals( Integer.class ) )
					{
						// We have a valid amount stamp
						pngrPinger.SetAmount( (Integer) arrExecutionArgs[1] );
					}
				}

				// The cast throws if argument 0 is not a String; the catch only logs it, and true
				// is still returned with no thread started.
				pngrPinger.SetUrl( (String) arrExecutionArgs[0] );
				(new Thread( pngrPinger )).start();
			}
			catch ( Exception e )
			{
				Logger.debug( MessageFormatter.formatError( e, MessageFormatter.format( "Execute PingHost Exception: " ) ) );
			}
			return true;
		}

		/**
		 * Runs the pings one after another on its own thread; ping holds the latest sample and,
		 * after the loop, the average of the successful ones.
		 */
		public class Pinger implements Runnable
		{
			public String sUrl = "";
			public int nNumberOfPings = 1;
			public int nNumberOfPingsDone = 0;
			/**
			 * -1 means no valid measurement.
			 */
			public long ping = -1;
			public long uAllPings = 0;

			public long GetPing( )
			{
				return ping;
			}
			
			public void SetAmount( int nAmount )
			{
				nNumberOfPings = nAmount;
			}
			
			public void SetUrl( String nUrl )
			{
				sUrl = nUrl;
			}

			@Override
			public void run( )
			{
				try
				{
					for ( int nCurrPing = 0; nCurrPing < nNumberOfPings; ++nCurrPing )
					{
						// The message serves only as a shared lock and result slot: what turns
						// from 0 to 1 when the first of the two racing threads finishes, and obj
						// carries the time in ms or -1.
						final Message msgPingWaiter = Message.obtain();
						msgPingWaiter.what = 0;
						msgPingWaiter.obj = -1L;
						try
						{
							Thread pingerThread = new Thread( new Runnable( )
							{
								@Override
								public void run( )
								{
									try
									{
										long startTime = System.currentTimeMillis();
										URL url = new URL( sUrl );
										HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
										urlc.setConnectTimeout( 3500 );
										urlc.setReadTimeout( 3500 );
										urlc.connect();

										// Measures only until connect() returns; no response is
										// read.
										long uPing = System.currentTimeMillis( ) - startTime;
										synchronized ( msgPingWaiter )
										{
											// Only the first finisher writes, so a connect that
											// completes after the timeout has fired is ignored,
											// and the reverse.
											if ( msgPingWaiter.what == 0) 
											{
												msgPingWaiter.what = 1;
												msgPingWaiter.obj = uPing;
												msgPingWaiter.notify( );
											}
										}
									}
									catch ( Exception e )
									{
										// A failed connect signals nothing, so the timeout thread
										// supplies -1 after 3500 ms.
										Logger.debug( MessageFormatter.formatError( e, MessageFormatter.format( "PingTest pingerThread iteration Exception: " ) ) );
									}
								}
							} );
							pingerThread.start( );
							Thread timeoutThread = new Thread( new Runnable( )
							{
								@Override
								public void run( )
								{
									try
									{
										// Matches the connect and read timeouts, so each sample
										// waits at most about 3.5 s.
										Thread.sleep( 3500 );
										synchronized ( msgPingWaiter )
										{
											if ( msgPingWaiter.what == 0) 
											{
												msgPingWaiter.what = 1;
												msgPingWaiter.obj = -1L;
												msgPingWaiter.notify( );
											}
										}
									}
									catch ( Exception e )
									{
										Logger.debug( MessageFormatter.formatError( e, MessageFormatter.format( "PingTest-timeoutThread iteration Exception: " ) ) );
									}
								}
							} );
							timeoutThread.start( );
							synchronized ( msgPingWaiter )
							{
								// Checking what before waiting avoids blocking forever when a
								// thread already finished between start() and taking this lock.
								if ( msgPingWaiter.what == 0 )
								{
									msgPingWaiter.wait( );
								}
							}
						}
						catch ( Exception e )
						{
						}
						ping = ((Long) msgPingWaiter.obj);
						// Samples of 3500 ms or more count as failures. Example: samples 120, -1
						// and 80 leave uAllPings at 200 and nNumberOfPingsDone at 2.
						if ( ping != -1 && ping < 3500 )
						{
							uAllPings += ping;
							nNumberOfPingsDone += 1;
						}
						else
						{
							ping = -1;
						}

						JSONObject joPingResult = new JSONObject();
						try
						{
							// Every sample, valid or -1, is reported, followed by a 100 ms pause
							// before the next ping.
							joPingResult.put( "Ping", ping );
							Enqueue( joPingResult );
							Thread.sleep( 100 );
						}
						catch ( Exception e )
						{
						}
					}
				}
				catch ( Exception e )
				{
					Logger.debug( MessageFormatter.format( e, MessageFormatter.format( "PingTest Exception: " ) ) );
				}

				// Continuing the example, 200 / 2 gives a final 100 ms (integer division). With no
				// successes, ping is already -1 from the last iteration, or still its initial -1
				// when the count was zero.
				if ( nNumberOfPingsDone > 0 )
				{
					ping = uAllPings / nNumberOfPingsDone; 
				}
				EnqueueResult( ping );
			}
		}
	}

	public class LatencyTest extends TestObject
	{
		public LatencyTest( short nTaskId, int nExpiration, Promise cbcbDispatcherCallback, Context ctxContext, Object... arrExecutionArgs )
		{
			super( nTaskId, nExpiration, ctxContext, cbcbDispatcherCallback, arrExecutionArgs );
		}

		@Override
		public boolean Execute( Object... arrExecutionArgs )
		{
			// Argument 0 is the URL; the timing runs on a new thread.
			final String strUrl = (String) arrExecutionArgs[0];
			( new Thread( new Runnable( )
			{
				@Override
				public void run( )
				{
					// Stays -1 when the URL is malformed or the connection fails.
					long nLatencyResult = -1;
					try
					{
						long lBeforeConnection = System.currentTimeMillis( );
						URL curUrl = new URL( strUrl );
						URLConnection ucConn = curUrl.openConnection( );
						ucConn.setUseCaches( false );
						ucConn.connect( );
						// The span covers URL parsing, openConnection and connect.
						nLatencyResult = System.currentTimeMillis( ) - lBeforeConnection;
					}
					catch ( Exception e )
					{
						e.getClass().getSimpleName( );
					}

					EnqueueResult( nLatencyResult );
				}
			} ) ).start( );

			return true;
		}
	}

	///	Test arguments:
	///		1. URL for downlink bandwidth measurement.
	///		2. Time limit in milliseconds after which the download stops.
	///	Returns:
	///		Downlink speed in Mbit/s, or -1 if no data was received or an error occurred.
	public class DownlinkTest extends TestObject
	{
		public DownlinkTest( short nTaskId, int nExpiration, Context ctxContext, Promise cbcbDispatcherCallback, Object... arrExecutionArgs )
		{
			super( nTaskId, nExpiration, ctxContext, cbcbDispatcherCallback, arrExecutionArgs );
		}

		@Override
		public boolean Execute( Object... arrExecutionArgs )
		{
			// Argument 0 is the URL and argument 1 the time limit in ms; a non-Integer second
			// argument throws here, before any thread starts.
			DownSpeedTester dlspd = new DownSpeedTester();
			dlspd.SetDownUrl( (String) arrExecutionArgs[0] );
			dlspd.SetStraceContext( m_nContext );
			dlspd.SetTimeToFinish( (Integer) arrExecutionArgs[1] );

			(new Thread( dlspd )).start( );

			return true;
		}

		public class DownSpeedTester implements Runnable
		{
			public String	sDownUrl = "";				// Downlink URL
			/**
			 * Stays -1 unless the download path computes a speed.
			 */
			public double	nDownLink = -1;				// Downlink speed
			public int nTraceContext = 0;					// Trace context
			public int nTimeToFinish = 0;
			public DownSpeedTester()
			{

			}

			public double GetDownSpeed( )
			{
				return nDownLink;
			}

			public void SetDownUrl( String sDownUrlN )
			{
				sDownUrl = sDownUrlN;
			}

			public void SetStraceContext( int nTraceContextN )
			{
				nTraceContext = nTraceContextN;
			}
			
			public void SetTimeToFinish( int nTTF )
			{
				nTimeToFinish = nTTF;
			}

			@Override
			public void run( )
			{
				InputStream imsStream = null;
				try
				{
					// Process the request if it's possible
					if ( sDownUrl != null )
					{
						// Get the connection to the Server for doing processing
						URLConnection ucRet = ( new URL( sDownUrl ) ).openConnection( );
						ucRet.setUseCaches( false );
						
						// getContentLength gives -1 when the server sends no length; the value is
						// reported as FileSize before any data is read.
						int nContentLen = ucRet.getContentLength( );
						JSONObject joPingResult = new JSONObject();
						joPingResult.put( "FileSize", nContentLen);
						Enqueue( joPingResult );

						// Get the Stream for the response
						int nRead;
						int nCurr = -1;					// Last byte read, stays -1 if nothing was read
						int nTotalBytesDwnlnd = 0;
						long nTimeStart = System.currentTimeMillis(), nTimePast = 0;
						imsStream = ucRet.getInputStream( );
						long nLastTimeStamp = System.currentTimeMillis();
						// Reads one byte per call, so the counters advance byte by byte.
						while ( ( nRead = imsStream.read( ) ) != -1 )
						{
							nCurr = nRead;

							// Check if another 1 KB was received
							if ( ++ nTotalBytesDwnlnd % 1024 == 0 )
							{
								nTimePast = ( System.currentTimeMillis( ) - nTimeStart );
								JSONObject joUpdate;

								// Send update (if has to be sent)
								if ( System.currentTimeMillis( ) - nLastTimeStamp >= 500 )
								{
									nLastTimeStamp = System.currentTimeMillis( );
									joUpdate = new JSONObject( );
									joUpdate.put( "BytesDownloaded", nTotalBytesDwnlnd );
									joUpdate.put( "TimePast", nTimePast );
									Enqueue( joUpdate );
								}
								
								// Stop once the time limit is reached
								if ( nTimePast >= nTimeToFinish )
									break;
							}
						}

						// End gracefully (or not)
						if ( nTotalBytesDwnlnd < 0 || nCurr == -1 )
						{
							// Error has occurred, Downlink speed is invalid
							nDownLink = -1;
						}
						else
						{
							// Bytes become megabits (1048576 bits each) and are divided by the
							// seconds elapsed so far. Example: 2621440 bytes in 10 s give 20971520
							// bits / 1048576 = 20 Mbit, and 20 / 10 = 2.0 Mbit/s.
							nDownLink = ( ( nTotalBytesDwnlnd * 8.0 / 1048576 ) / ( ( System.currentTimeMillis( ) - nTimeStart ) / 1000.0 ) );
						}
					}
				}
				catch ( Exception e )
				{
					Logger.error( "[DownSpeedTester] Exception: " + e );
				}
				finally
				{
					// Closing in finally releases the stream when reading throws and when the loop
					// broke on the limit.
					if ( imsStream != null )
					{
						try
						{
							imsStream.close( );
						}
						catch ( IOException e )
						{
							Logger.error( MessageFormatter.format( "[DownSpeedTester] failed to close stream: ", e ) );
						}
					}
				}
				// Sent even after an exception, carrying -1 unless the speed was already set.
				EnqueueResult( nDownLink );
			}
		}
	}
}
