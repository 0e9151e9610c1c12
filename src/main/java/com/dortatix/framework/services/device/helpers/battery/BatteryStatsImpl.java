/*
 * Gives app code typed access to the platform's hidden battery statistics by driving
 * com.android.internal.os.BatteryStatsImpl and its nested classes through reflection. Prepare
 * fetches a statistics snapshot from the battery service as bytes, unmarshalls them into a Parcel
 * and builds a BatteryStatsImpl from it. The outer methods then call same-named methods on that
 * object. The nested wrappers each hold a Class and an instance and do the same for history
 * records, timers, per-uid data, wakelocks, sensors and processes. History reads follow
 * startIteratingHistoryLocked, then getNextHistoryLocked in a loop, then
 * finishIteratingHistoryLocked. Failures come back as -1, false or null rather than exceptions.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.util.SparseArray;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Lint's NewApi check is silenced for the whole class, which covers the SDK_INT comparison in
 * Prepare.
 */
@SuppressLint("NewApi")
public class BatteryStatsImpl {
	
	/**
	 * Tries to load the snapshot at once; the boolean result is dropped, and every outer query
	 * calls Prepare again, so a failed load is retried on the next call.
	 */
	public BatteryStatsImpl() 
	{
		Prepare();
	}

	/**
	 * Reads a public static int constant of the hidden class by name; -1 comes back on any
	 * failure, so a constant whose real value is -1 cannot be told apart from a missing one.
	 */
	public static int GetStaticInt(String fieldName)
	{
		int value = -1;
		try 
		{
			Class<?> rBatteryStatsImpl = Class.forName("com.android.internal.os.BatteryStatsImpl");
			
			// Class.getField only finds public fields, inherited ones included, so a non-public
			// constant ends in the catch and yields -1.
			Field f = rBatteryStatsImpl.getField(fieldName);
			
			f.setAccessible(true);
			
			// The null receiver works because the field is static; getInt widens byte, short and
			// char values, while a long or non-numeric field throws and gives -1.
			value = f.getInt(null);
		}	
		catch (Exception e)
		{		}
		
		return value;
	}
	
	/**
	 * An inner class, so it needs an outer instance (outer.new HistoryItem()), which has already
	 * run Prepare. Its getters read fields of m_hiInstance, the object that getNextHistoryLocked
	 * receives.
	 */
	public final class HistoryItem
	{
		public static final byte CMD_NULL = 0;
		public static final byte CMD_UPDATE_DEPRECATED = 0;
		public static final byte CMD_UPDATE = 1;
		public static final byte CMD_START = 2;
		public static final byte CMD_OVERFLOW = 3;
		
	    /**
	     * The four flags are separate bits, so the mask is 0x10000000 | 0x00100000 | 0x00080000 |
	     * 0x00040000 = 0x101C0000; the forward references compile because all four are constant
	     * expressions.
	     */
	    public static final int MOST_INTERESTING_STATES =
	            HistoryItem.STATE_BATTERY_PLUGGED_FLAG
	            | HistoryItem.STATE_SCREEN_ON_FLAG
	            | HistoryItem.STATE_GPS_ON_FLAG
	            | HistoryItem.STATE_PHONE_IN_CALL_FLAG;

		/**
		 * The low 16 bits of getStates() hold four 4-bit fields, brightness at bits 0-3, signal
		 * strength at 4-7, phone state at 8-11 and data connection at 12-15, read as (states &
		 * MASK) >> SHIFT. For states 0x3A25 that gives brightness 5, signal 2, phone state 10 and
		 * data connection 3.
		 */
		public static final int STATE_DATA_CONNECTION_SHIFT = 12;
		/**
		 * Each flag here and below is a single distinct bit from 16 to 30, clear of the packed
		 * fields under 0xFFFF, so flags can be tested with (states & FLAG) != 0 regardless of the
		 * packed values.
		 */
		public static final int STATE_WAKE_LOCK_FLAG        = 0x40000000;  
		public static final int STATE_PHONE_IN_CALL_FLAG    = 1<<18;  
		public static final int STATE_WIFI_FULL_LOCK_FLAG   = 1<<25;
		public static final int STATE_PHONE_SCANNING_FLAG   = 1<<27;
		public static final int STATE_DATA_CONNECTION_MASK  = 0x0000f000; 
		public static final int STATE_SCREEN_ON_FLAG        = 1<<20;
		public static final int STATE_AUDIO_ON_FLAG         = 1<<22;
		public static final int STATE_VIDEO_ON_FLAG         = 1<<21;
		public static final int STATE_GPS_ON_FLAG           = 1<<28;
		public static final int STATE_SENSOR_ON_FLAG        = 1<<29;
		public static final int STATE_PHONE_STATE_SHIFT     = 8;
		public static final int STATE_PHONE_STATE_MASK      = 0x00000f00;
		public static final int STATE_SIGNAL_STRENGTH_SHIFT = 4; 
		public static final int STATE_SIGNAL_STRENGTH_MASK  = 0x000000f0; 
		public static final int STATE_BRIGHTNESS_SHIFT      = 0;  
		public static final int STATE_BRIGHTNESS_MASK       = 0xf;
		public static final int STATE_BATTERY_PLUGGED_FLAG                  = 0x00080000;
		public static final int STATE_WIFI_RUNNING_FLAG                     = 0x04000000;
		public static final int STATE_BLUETOOTH_ON_FLAG                     = 1<<16;
		public static final int STATE_WIFI_ON_FLAG                          = 1<<17;
		public static final int STATE_WIFI_MULTICAST_ON_FLAG                = 1<<23;
    	public static final int STATE_WIFI_SCAN_FLAG			            = 1<<24; 

    	
		/**
		 * m_rHistoryItem is the hidden record class and m_hiInstance the record object;
		 * getNextHistoryLocked uses the first as its parameter type and the second as its
		 * argument.
		 */
		public Class<?> m_rHistoryItem = null;
		public Object	 m_hiInstance	= null;	
		
		public long time;
		
		/**
		 * Looks up the record class among the hidden class's public member classes and creates one
		 * with its public no-argument constructor. If no class matches, both fields stay null and
		 * every getter returns its fallback.
		 */
		public HistoryItem()
		{
			try
			{
				/// Get private class, android.os.BatteryStats$HistoryItem (using paths)
				Class<?>[] rBatteryStatsImplClasses = Class.forName("com.android.internal.os.BatteryStatsImpl").getClasses();
				
				for (int iStatsImpl = 0; iStatsImpl < rBatteryStatsImplClasses.length; ++iStatsImpl)
				{
					String rClassName = rBatteryStatsImplClasses[iStatsImpl].getName();
					// getClasses also lists public member classes inherited from superclasses,
					// which is how a name under android.os.BatteryStats can match here; the
					// comparison ignores case.
					if ((rClassName.compareToIgnoreCase("android.os.BatteryStats$HistoryItem") == 0))
					{
						// Keep the matching class
						m_rHistoryItem = rBatteryStatsImplClasses[iStatsImpl];
						
						// Get the constructor without arguments
						Constructor<?> csHistoryItem = m_rHistoryItem.getConstructor();
						
						// Create an instance of the HistoryItem class
						m_hiInstance = csHistoryItem.newInstance();						
						
						break;
					}
				}
			}
			catch (Exception e)
			{
				Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[HistoryItem] (HistoryItem) Exception: ", e));
			}
		}		
		
		/**
		 * Wraps an existing record object; a null argument throws NullPointerException from
		 * getClass.
		 */
		public HistoryItem(Object hnInstance)
		{
			m_rHistoryItem = hnInstance.getClass();
			m_hiInstance = hnInstance;	
		}
		
		// -----------------------------------
		// -- Private Functions -- Start --
		// -----------------------------------

		private Object getField(String fieldName)
		{
			Object oFieldValue = null;
			
			try
			{
				// Only public fields, including inherited ones, are found; a null m_rHistoryItem
				// throws here and is logged like a missing field.
				Field f = m_rHistoryItem.getField(fieldName);
				
				f.setAccessible(true);
				
				// An instance field read with a null m_hiInstance throws and is caught, so the
				// method returns null, which the getters turn into their fallback.
				oFieldValue = f.get(m_hiInstance);
			}
			catch (Exception e)
			{
				Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[HistoryItem] (getField) Exception: ", e));
			}
			
			return oFieldValue;
		}		
		
		// ---------------------------------
		// -- Private Functions -- End --
		// ---------------------------------	
		
		// ------------------------------------
		// -- Public Functions -- Start --
		// ------------------------------------

		// A field that can't be read (no record class, no such field) gives -1, as the other
		// queries' fallback.

		public byte getBatteryHealth()
		{		
			Object value = getField("batteryHealth");
			// The cast assumes the hidden field is a byte; a field of another type throws
			// ClassCastException out of this getter, because only getField catches exceptions.
			return value != null ? (Byte) value : -1;
		}
		
		public byte getBatteryLevel()
		{
			Object value = getField("batteryLevel");
			return value != null ? (Byte) value : -1;
		}
	
		public byte getBatteryPlugType()
		{
			Object value = getField("batteryPlugType");
			return value != null ? (Byte) value : -1;
		}
		
		public byte getBatteryStatus()
		{
			Object value = getField("batteryStatus");
			return value != null ? (Byte) value : -1;
		}
		
		/**
		 * char is unsigned, so the fallback (char) -1 is 65535 rather than -1; callers checking
		 * for failure must compare against that value.
		 */
		public char getBatteryTemperature()
		{
			Object value = getField("batteryTemperature");
			return value != null ? (Character) value : (char) -1;
		}
		
		public char getBatteryVoltage()
		{
			Object value = getField("batteryVoltage");
			return value != null ? (Character) value : (char) -1;
		}
		
		/**
		 * The result can be compared with the CMD_ constants declared at the top of this class.
		 */
		public byte getCmd()
		{
			Object value = getField("cmd");
			return value != null ? (Byte) value : -1;
		}
		
		/**
		 * Decode the result with the STATE_ masks, shifts and flags above; the fallback -1 has
		 * every bit set, so it reads as all flags on unless checked first.
		 */
		public int getStates()
		{
			Object value = getField("states");
			return value != null ? (Integer) value : -1;
		}
		
		public long getTime()
		{
			Object value = getField("time");
			return value != null ? (Long) value : -1;
		}
		
		// ----------------------------------
		// -- Public Function -- End --
		// ----------------------------------
	}
		
	/**
	 * Accepts any object; getTotalTimeLocked works only if that object's runtime class has a
	 * public getTotalTimeLocked(long, int) that returns a long.
	 */
	public final class Timer
	{
		public Class<?> m_rTimer 	 = null;
		public Object	 m_timerInstance = null;	

		public Timer(Object timerInstance)
		{
			m_rTimer = timerInstance.getClass();
			m_timerInstance = timerInstance;	
		}
		
		/**
		 * The method is looked up by name on every call and invoked with both arguments boxed and
		 * unboxed by reflection; any failure is logged and yields -1.
		 */
		public long getTotalTimeLocked(long batteryRealtime, int which)
		{
			long lTotalTime = -1;
			
			if (m_rTimer != null)
			{
				try
				{
					Method f = m_rTimer.getMethod("getTotalTimeLocked", long.class, int.class);
					
					lTotalTime = (Long)f.invoke(m_timerInstance, batteryRealtime, which);
				}
				catch (Exception e)
				{
					Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Timer] (getTotalTimeLocked) Exception: ", e));
				}
			}
			
			return lTotalTime;
		}			
	}	
	
	/**
	 * Per-uid view of the hidden data; its own nested wrappers follow the same Class-plus-instance
	 * pattern and are inner classes, so they need a Uid instance to be created.
	 */
	public final class Uid
	{	
		public Class<?> m_rUid 	 = null;
		public Object	 m_uidInstance = null;	

		/**
		 * Finds the hidden BatteryStatsImpl$Uid among the public member classes and calls its
		 * public one-int constructor with userId.
		 */
		public Uid(int userId)
		{
			try
			{
				/// Get private class, com.android.internal.os.BatteryStatsImpl$Uid (using paths)
				Class<?>[] rBatteryStatsImplClasses = Class.forName("com.android.internal.os.BatteryStatsImpl").getClasses();
				
				for (int iStatsImpl = 0; iStatsImpl < rBatteryStatsImplClasses.length; ++iStatsImpl)
				{
					String rClassName = rBatteryStatsImplClasses[iStatsImpl].getName();
					if ((rClassName.compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid") == 0))
					{
						// Keep the matching class
						m_rUid = rBatteryStatsImplClasses[iStatsImpl];
						
						// Get constructor with the int argument
						Constructor<?> csUid = m_rUid.getConstructor(int.class);
						
						// Create an instance of the Uid class
						m_uidInstance = csUid.newInstance(userId);	

						break;
					}
				}
			}
			catch (Exception e)
			{
				Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Uid] (Uid) Exception: ", e));
			}
		}	
		
		/**
		 * Wraps an existing hidden Uid object; a null argument throws NullPointerException from
		 * getClass.
		 */
		public Uid(Object uidInstance)
		{
			m_rUid = uidInstance.getClass();
			m_uidInstance = uidInstance;	
		}	
						
		/**
		 * The no-argument constructor locates the hidden Uid$Wakelock class by a two-level search;
		 * the instance it creates is unrelated to the enclosing Uid wrapper's object.
		 */
		public final class Wakelock
		{
			public Class<?> m_rWakelock 	  = null;
			public Object	 m_wlInstance = null;	

			public Wakelock()
			{
				try
				{
					/// Get private class, com.android.internal.os.BatteryStatsImpl$Uid$Wakelock (using paths)
					Class<?>[] rBatteryStatsImplClasses = Class.forName("com.android.internal.os.BatteryStatsImpl").getClasses();
					
					for (int iStatsImpl = 0; iStatsImpl < rBatteryStatsImplClasses.length; ++iStatsImpl)
					{
						String rClassName = rBatteryStatsImplClasses[iStatsImpl].getName();
						// First match the Uid class among the outer hidden class's members, then
						// search that class's own public members for the Wakelock class.
						if ((rClassName.compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid") == 0))
						{
							Class<?>[] rUidClasses = rBatteryStatsImplClasses[iStatsImpl].getClasses();
							for (int iWakelock = 0; iWakelock < rUidClasses.length; ++iWakelock)
							{
								rClassName = rUidClasses[iWakelock].getName();
								if (rClassName.compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid$Wakelock") == 0)
								{
									// Keep the matching class
									m_rWakelock = rUidClasses[iWakelock];
									
									// Get the Wakelock class constructor without arguments
									Constructor<?> csWakelock = m_rWakelock.getConstructor();
									
									// Create the instance from that constructor
									m_wlInstance = csWakelock.newInstance();									

									// This break ends only the inner loop; the outer loop goes on
									// comparing the remaining class names.
									break;
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Wakelock] (Wakelock) Exception: ", e));
				}
			}		
			
			public Wakelock(Object wlInstance)
			{
				m_rWakelock = wlInstance.getClass();
				m_wlInstance = wlInstance;	
			}	
			
			/**
			 * Returns whatever getWakeTime(int) produces as a plain Object, or null when the class
			 * is unknown or the call fails.
			 */
			public Object getWakeTime(int iWhich)
			{
				Object oWakeTime = null;
				
				if (m_rWakelock != null)
				{
					try
					{
						Method f = m_rWakelock.getMethod("getWakeTime", int.class);
						
						oWakeTime = f.invoke(m_wlInstance, iWhich);
					}
					catch (Exception e)
					{
						Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Wakelock] (getWakeTime) Exception: ", e));
					}
				}
				
				return oWakeTime;
			}
		}
		
		/**
		 * Follows the same two-level class search as Wakelock, for Uid$Sensor.
		 */
		public final class Sensor
		{
			// -----------------------------------
			// -- Public Constant -- Start --
			// -----------------------------------

			public static final int GPS = -10000;
			
			// -----------------------------------
			// -- Public Constant -- End --
			// -----------------------------------
			
			public Class<?> m_rSensor 	   = null;
			public Object	 m_sensorInstance = null;	

			/**
			 * Both fields stay null if the class is absent, and then getHandle returns -1 and
			 * getSensorTime returns a boxed -1.
			 */
			public Sensor()
			{
				try
				{
					/// Get private class, com.android.internal.os.BatteryStatsImpl$Uid$Sensor (using paths)
					Class<?>[] rBatteryStatsImplClasses = Class.forName("com.android.internal.os.BatteryStatsImpl").getClasses();
					
					for (int iStatsImpl = 0; iStatsImpl < rBatteryStatsImplClasses.length; ++iStatsImpl)
					{
						String rClassName = rBatteryStatsImplClasses[iStatsImpl].getName();
						if ((rClassName.compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid") == 0))
						{
							Class<?>[] rUidClasses = rBatteryStatsImplClasses[iStatsImpl].getClasses();
							for (int iSensor = 0; iSensor < rUidClasses.length; ++iSensor)
							{
								rClassName = rUidClasses[iSensor].getName();
								if (rClassName.compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid$Sensor") == 0)
								{
									// Keep the matching class
									m_rSensor = rUidClasses[iSensor];
									
									// Get the Sensor class constructor without arguments
									Constructor<?> csSensor = m_rSensor.getConstructor();
									
									// Create the instance from that constructor
									m_sensorInstance = csSensor.newInstance();									
									
									break;
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Sensor] (Sensor) Exception: ", e));
				}
			}		
			
			public Sensor(Object sensorInstance)
			{
				m_rSensor = sensorInstance.getClass();
				m_sensorInstance = sensorInstance;	
			}

			/**
			 * The boxed Integer result is unboxed by the cast; on failure -1 is returned and the
			 * error is logged.
			 */
			public int getHandle()
			{
				int iHandle = -1;
				
				if (m_rSensor != null)
				{
					try
					{
						Method f = m_rSensor.getMethod("getHandle");
						
						iHandle = (Integer)f.invoke(m_sensorInstance);
					}
					catch (Exception e)
					{
						Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Sensor] (getHandle) Exception: ", e));
					}
				}
				
				return iHandle;
			}		
			
			/**
			 * The initial -1 is autoboxed to an Integer, so on failure this returns Integer -1,
			 * whereas Wakelock.getWakeTime returns null in the same case.
			 */
			public Object getSensorTime()
			{
				Object oSensorTime = -1;
				
				if (m_rSensor != null)
				{
					try
					{
						Method f = m_rSensor.getMethod("getSensorTime");
						
						oSensorTime = f.invoke(m_sensorInstance);
					}
					catch (Exception e)
					{
						Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Sensor] (getSensorTime) Exception: ", e));
					}
				}
				
				return oSensorTime;
			}
		}		
		
		/**
		 * Locates the hidden Uid$Proc class by the same two-level search and wraps per-process
		 * timing queries.
		 */
		public final class Proc
		{
			public Class<?> m_rProc 	  = null;
			public Object	 m_procInstance = null;	

			public Proc()
			{
				try
				{
					/// Get private class, com.android.internal.os.BatteryStatsImpl$Uid$Proc (using paths)
					Class<?>[] rBatteryStatsImplClasses = Class.forName("com.android.internal.os.BatteryStatsImpl").getClasses();
					
					for (int iStatsImpl = 0; iStatsImpl < rBatteryStatsImplClasses.length; ++iStatsImpl)
					{
						String rClassName = rBatteryStatsImplClasses[iStatsImpl].getName();
						if ((rClassName.compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid") == 0))
						{
							Class<?>[] rUidClasses = rBatteryStatsImplClasses[iStatsImpl].getClasses();
							for (int iProc = 0; iProc < rUidClasses.length; ++iProc)
							{
								rClassName = rUidClasses[iProc].getName();
								if (rClassName.compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid$Proc") == 0)
								{
									// Keep the matching class
									m_rProc = rUidClasses[iProc];
									
									// Get the Proc class constructor without arguments
									Constructor<?> csProc = m_rProc.getConstructor();
									
									// Create the instance from that constructor
									m_procInstance = csProc.newInstance();									

									break;
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Proc] (Proc) Exception: ", e));
				}
			}	
			
			public Proc(Object procInstance)
			{
				m_rProc = procInstance.getClass();
				m_procInstance = procInstance;	
			}	

			/**
			 * Each Proc query invokes the same-named method with its arguments in the order given
			 * and returns -1 after logging if the call fails.
			 */
			public long getForegroundTime(int which)
			{
				long lForegroundTime = -1;
				
				if (m_rProc != null)
				{
					try
					{
						Method f = m_rProc.getMethod("getForegroundTime", int.class);
						
						lForegroundTime = (Long)f.invoke(m_procInstance, which);
					}
					catch (Exception e)
					{
						Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Proc] (getForegroundTime) Exception: ", e));
					}
				}
				
				return lForegroundTime;
			}		

			public long getSystemTime(int which)
			{
				long lSystemTime = -1;
				
				if (m_rProc != null)
				{
					try
					{
						Method f = m_rProc.getMethod("getSystemTime", int.class);
						
						lSystemTime = (Long)f.invoke(m_procInstance, which);
					}
					catch (Exception e)
					{
						Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Proc] (getSystemTime) Exception: ", e));
					}
				}
				
				return lSystemTime;
			}			

			/**
			 * i1 and i2 are passed unchanged, in that order, to getTimeAtCpuSpeedStep(int, int).
			 */
			public long getTimeAtCpuSpeedStep(int i1, int i2)
			{
				long lTimeAtCpuSpeedStep = -1;
				
				if (m_rProc != null)
				{
					try
					{
						Method f = m_rProc.getMethod("getTimeAtCpuSpeedStep", int.class, int.class);
						
						lTimeAtCpuSpeedStep = (Long)f.invoke(m_procInstance, i1, i2);
					}
					catch (Exception e)
					{
						Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Proc] (getTimeAtCpuSpeedStep) Exception: ", e));
					}
				}
				
				return lTimeAtCpuSpeedStep;
			}		

			public long getUserTime(int which)
			{
				long lUserTime = -1;
				
				if (m_rProc != null)
				{
					try
					{
						Method f = m_rProc.getMethod("getUserTime", int.class);
						
						lUserTime = (Long)f.invoke(m_procInstance, which);
					}
					catch (Exception e)
					{
						Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Proc] (getUserTime) Exception: ", e));
					}
				}
				
				return lUserTime;
			}			
		}

		/**
		 * Returns the uid reported by the wrapped object, or -1 if the class is unknown or the
		 * call fails.
		 */
		public int getUid()
		{
			int iUid = -1;
			
			if (m_rUid != null)
			{
				try
				{
					Method f = m_rUid.getMethod("getUid");
					
					iUid = (Integer)f.invoke(m_uidInstance);
				}
				catch (Exception e)
				{
					Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Uid] (getUid) Exception: ", e));
				}
			}
			
			return iUid;
		}		
		
		/**
		 * The cast is unchecked: the map's key and value types are not verified here, so a
		 * mismatch would only appear when entries are used; null is returned on failure.
		 */
		public Map<Integer, ?> getSensorStats() 
		{
			Map<Integer, ?> mapSensorStats = null;	

			if (m_rUid != null)
			{
				try
				{
					Method f = m_rUid.getMethod("getSensorStats");
					
					mapSensorStats = (Map<Integer, ?>)f.invoke(m_uidInstance);
				}
				catch (Exception e)
				{
					Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Uid] (getSensorStats) Exception: ", e));
				}
			}
			
			return mapSensorStats;
		}		
		
		/**
		 * Same pattern as getSensorStats, keyed by String; null means the lookup or call failed.
		 */
		public Map<String, ?> getProcessStats() 
		{
			Map<String, ?> mapProcessStats = null;

			if(m_rUid != null)
			{
				try
				{
					Method f = m_rUid.getMethod("getProcessStats");
					
					mapProcessStats = (Map<String, ?>)f.invoke(m_uidInstance);
				}
				catch (Exception e)
				{
					Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Uid] (getProcessStats) Exception: ", e));
				}
			}
			
			return mapProcessStats;
		}	
		
		public Map<String, ?> getWakelockStats() 
		{
			Map<String, ?> mapWakelockStats = null;	

			if (m_rUid != null)
			{
				try
				{
					Method f = m_rUid.getMethod("getWakelockStats");
					
					mapWakelockStats = (Map<String, ?>)f.invoke(m_uidInstance);
				}
				catch (Exception e)
				{
					Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Uid] (getWakelockStats) Exception: ", e));
				}
			}
			
			return mapWakelockStats;
		}	
		
		/**
		 * -1 signals failure, so it cannot be mistaken for a real byte count, which is never
		 * negative.
		 */
		public long getTcpBytesSent(int which)
		{
			long lTcpBytesSent = -1;
			
			if (m_rUid != null)
			{
				try
				{
					Method f = m_rUid.getMethod("getTcpBytesSent", int.class);
					
					lTcpBytesSent = (Long)f.invoke(m_uidInstance, which);
				}
				catch (Exception e)
				{
					Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Uid] (getTcpBytesSent) Exception: ", e));
				}
			}
			
			return lTcpBytesSent;
		}	
		
		public long getTcpBytesReceived(int which)
		{
			long lTcpBytesReceived = -1;
			
			if (m_rUid != null)
			{
				try
				{
					Method f = m_rUid.getMethod("getTcpBytesReceived", int.class);
					
					lTcpBytesReceived = (Long)f.invoke(m_uidInstance, which);
				}
				catch (Exception e)
				{
					Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Uid] (getTcpBytesReceived) Exception: ", e));
				}
			}
			
			return lTcpBytesReceived;
		}		
		
		/**
		 * Arguments are passed in the hidden method's (long, int) order; a differing signature
		 * causes NoSuchMethodException, which is logged and gives -1.
		 */
		public long getWifiRunningTime(long batteryRealtime, int which)
		{
			long lWifiRunningTime = -1;
			
			if (m_rUid != null)
			{
				try
				{
					Method f = m_rUid.getMethod("getWifiRunningTime", long.class, int.class);
					
					lWifiRunningTime = (Long)f.invoke(m_uidInstance, batteryRealtime, which);
				}
				catch (Exception e)
				{
					Logger.error(MessageFormatter.format("[BatteryStatsImpl]-[Uid] (getWifiRunningTime) Exception: ", e));
				}
			}
			
			return lWifiRunningTime;
		}			
	}
	
	/**
	 * Shared by every outer query; Prepare counts the snapshot as loaded only when both are
	 * non-null.
	 */
	public Class<?> m_rBatteryStatsImpl = null;
	public Object	 m_bsiInstance = null;	

	/**
	 * Returns true at once when a snapshot already exists; otherwise it fetches the statistics
	 * bytes, builds a Parcel and creates a new BatteryStatsImpl from it. Any exception other than
	 * an InvocationTargetException from the service steps leaves the fields as they are and
	 * returns false, so the next query tries again.
	 */
	private boolean Prepare() 
	{
		// Both fields must be set: the class may already be stored from an attempt whose
		// construction failed.
		boolean bResult = (m_rBatteryStatsImpl != null && m_bsiInstance != null);
		if (!bResult)
		{
			Parcel p = null;

			try
			{
				long lCurrentTime = System.currentTimeMillis();
				
				try 
				{
					// IBatteryStats
					Class<?> rIBatteryStats = Class.forName("com.android.internal.app.IBatteryStats");
					
					// Takes the first public member class of IBatteryStats as its Stub;
					// asInterface turns the service binder into a callable proxy.
					Class<?> rIBatteryStatsStub = rIBatteryStats.getClasses()[0];
					
					// IBatteryStats.Stub.asInterface(service)
					Method mAsInterface = rIBatteryStatsStub.getMethod("asInterface", IBinder.class);
					Class<?> rServiceManager = Class.forName("android.os.ServiceManager");
					
					Method mService = rServiceManager.getMethod("getService", String.class);
					Object oService = null;
					
					// batteryinfo
					oService = mService.invoke(oService, "batteryinfo");
					if (oService == null)
					{
					    // batterystats
						oService = mService.invoke(oService, "batterystats");
					}
					
					// asInterface is static too, hence the null receiver.
					Object oAsInterface = mAsInterface.invoke(null, oService);

					// IBatteryStats.getStatistics()
					Method mGetStatistics = rIBatteryStats.getMethod("getStatistics");
					// getStatistics returns the whole snapshot as one byte array.
					byte[] bData = (byte[]) mGetStatistics.invoke(oAsInterface);
					
					// Parcel.obtain returns a pooled Parcel; with no bytes it stays empty and is
					// still passed to the constructor.
					p = Parcel.obtain();
					if (bData != null)
						p.unmarshall(bData, 0, bData.length);
				}
				catch (InvocationTargetException ite)
				{
					// The statistics could not be read; go on without them
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
					{
					}
				}

				// Now create the original BatteryStatsImpl() instance
				m_rBatteryStatsImpl = Class.forName("com.android.internal.os.BatteryStatsImpl");
				
		        // An InvocationTargetException in the block above is caught before it reaches
		        // here; if it came before Parcel.obtain, p is null and the constructor below
		        // receives null.
		        Constructor<?> csBatteryStatsImpl = m_rBatteryStatsImpl.getConstructor(Parcel.class);

		        if (p != null)
		        {
		        	// unmarshall leaves the data position at the end of the bytes, so it is moved
		        	// back to 0 for the constructor to read the Parcel from the start.
		        	p.setDataPosition(0);
				    p.setDataPosition(0);  // redundant, huh?
		        }
		        
		        // Reflection wraps a throwing constructor in InvocationTargetException, which the
		        // outer catch handles, leaving m_bsiInstance null.
		        m_bsiInstance = csBatteryStatsImpl.newInstance(p); 		
		        
		        // newInstance never returns null without throwing, so reaching this line means the
		        // snapshot is ready.
		        bResult = (m_bsiInstance != null);
			}
			catch (Exception e)
			{
			}
		}
		
		return bResult;
	}
	
	/**
	 * Begins a history read. Call getNextHistoryLocked repeatedly with a HistoryItem until it
	 * returns false, then call finishIteratingHistoryLocked.
	 */
	public boolean startIteratingHistoryLocked() 
	{
		boolean bResult= false;
		
		if (Prepare())
		{
			try
			{			
				Method m = m_rBatteryStatsImpl.getMethod("startIteratingHistoryLocked");
				bResult = (Boolean)m.invoke(m_bsiInstance);
			}
			catch (Exception e)
			{		
			}		
		}
		
        return bResult;
    }
	
	/**
	 * Passes the wrapped record object and uses its class as the parameter type. The HistoryItem
	 * getters read that same object, so they show whatever this call left in it. A null out, or a
	 * record with no class or instance, fails the call and gives false.
	 */
	public boolean getNextHistoryLocked(HistoryItem out)
	{
		boolean bResult= false;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getNextHistoryLocked", out.m_rHistoryItem);
				bResult = (Boolean)m.invoke(m_bsiInstance, out.m_hiInstance);
			}
			catch (Exception e)
			{			
			}		
		}
		
        return bResult;
    }

	/**
	 * Ends the history read begun by startIteratingHistoryLocked; false means either the call
	 * failed or the hidden method returned false.
	 */
	public boolean finishIteratingHistoryLocked()
	{
		boolean bResult= false;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("finishIteratingHistoryLocked");
				bResult = (Boolean)m.invoke(m_bsiInstance);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return bResult;
    }
	
	/**
	 * Like the other outer int queries, this returns -1 when Prepare fails or the call throws,
	 * with nothing logged.
	 */
	public int getDischargeStartLevel()
	{
		int iResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getDischargeStartLevel");
				iResult = (Integer)m.invoke(m_bsiInstance);
			}
			catch (Exception e)
			{				
			}		
		}
		
        return iResult;
    }
	
	public int getDischargeCurrentLevel()
	{
		int iResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getDischargeCurrentLevel");
				iResult = (Integer)m.invoke(m_bsiInstance);
			}
			catch (Exception e)
			{				
			}		
		}
		
        return iResult;
    }
	
	/**
	 * The high and low amounts are read by two separate calls; nothing here relates or checks
	 * them.
	 */
	public int getHighDischargeAmountSinceCharge()
	{
		int iResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getHighDischargeAmountSinceCharge");
				iResult = (Integer)m.invoke(m_bsiInstance);
			}
			catch (Exception e)
			{				
			}		
		}
		
        return iResult;
    }
	
	public int getLowDischargeAmountSinceCharge()
	{
		int iResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getLowDischargeAmountSinceCharge");
				iResult = (Integer)m.invoke(m_bsiInstance);
			}
			catch (Exception e)
			{				
			}		
		}
		
        return iResult;
	}
		
	/**
	 * Failures here are not logged, unlike computeBatteryUptime below; -1 means Prepare or the
	 * call failed.
	 */
	public long computeBatteryRealtime(long curTime, int iWhich)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("computeBatteryRealtime", long.class, int.class);
				lResult = (Long)m.invoke(m_bsiInstance, curTime, iWhich);
			}
			catch (Exception e)
			{				
			}		
		}
		
        return lResult;
    }	
	
	/**
	 * The one outer query that logs its exception before returning -1.
	 */
	public long computeBatteryUptime(long curTime, int iWhich)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("computeBatteryUptime", long.class, int.class);
				lResult = (Long)m.invoke(m_bsiInstance, curTime, iWhich);
			}
			catch (Exception e)
			{
				Logger.error(MessageFormatter.format("[BatteryStatsImpl] (computeBatteryUptime) Exception: ", e));
			}		
		}
		
        return lResult;
    }	
	
	/**
	 * batteryRealtime and which are passed straight through, in that order, to the hidden method.
	 */
	public long getScreenOnTime(long batteryRealtime, int which)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getScreenOnTime", long.class, int.class);
				
				lResult = (Long)m.invoke(m_bsiInstance, batteryRealtime, which);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }
	
	/**
	 * Same pattern as getScreenOnTime: (long, int) arguments and -1 when it fails.
	 */
	public long getPhoneOnTime(long batteryRealtime, int which)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getPhoneOnTime", long.class, int.class);
				
				lResult = (Long)m.invoke(m_bsiInstance, batteryRealtime, which);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }		
	
	/**
	 * Takes no arguments and returns an int, unlike the time queries around it, which return long.
	 */
	public int getBluetoothPingCount()
	{
		int iResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getBluetoothPingCount");
				
				iResult = (Integer)m.invoke(m_bsiInstance);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return iResult;
    }		
	
	public long getBluetoothOnTime(long batteryRealtime, int which)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getBluetoothOnTime", long.class, int.class);
				
				lResult = (Long)m.invoke(m_bsiInstance, batteryRealtime, which);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }	
	
	public long getPhoneSignalScanningTime(long batteryRealtime, int which)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getPhoneSignalScanningTime", long.class, int.class);
				
				lResult = (Long)m.invoke(m_bsiInstance, batteryRealtime, which);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }	
	
	/**
	 * The hidden signature is (int, long, int), so the bin index comes first; reordering these
	 * arguments makes the lookup fail and -1 is returned.
	 */
	public long getPhoneSignalStrengthTime(int strengthBin, long batteryRealtime, int which)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			Method m;
			try {
				m = m_rBatteryStatsImpl.getMethod("getPhoneSignalStrengthTime", int.class, long.class, int.class);
				lResult = (Long)m.invoke(m_bsiInstance, strengthBin, batteryRealtime, which);		
			} catch (Exception e) {
			}			
		}
		
        return lResult;
	}
	
	/**
	 * No arguments; the Long result is unboxed, and -1 comes back on failure.
	 */
	public long getRadioDataUptime()
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getRadioDataUptime");
				
				lResult = (Long)m.invoke(m_bsiInstance);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }		
	
	public long getWifiOnTime(long batteryRealtime, int which)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getWifiOnTime", long.class, int.class);
				
				lResult = (Long)m.invoke(m_bsiInstance, batteryRealtime, which);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }	
	
	public long getGlobalWifiRunningTime(long batteryRealtime, int which)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getGlobalWifiRunningTime", long.class, int.class);
				
				lResult = (Long)m.invoke(m_bsiInstance, batteryRealtime, which);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }		
	
	/**
	 * Awake time on battery and plugged are read by separate calls; both use -1 for failure.
	 */
	public long getAwakeTimeBattery()
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getAwakeTimeBattery");
				
				lResult = (Long)m.invoke(m_bsiInstance);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }	
	
	public long getAwakeTimePlugged()
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getAwakeTimePlugged");
				
				lResult = (Long)m.invoke(m_bsiInstance);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }	
	
	/**
	 * Uses the same (int bin, long realtime, int which) order as getPhoneSignalStrengthTime.
	 */
	public long getScreenBrightnessTime(int brightnessBin, long batteryRealtime, int which)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getScreenBrightnessTime", int.class, long.class, int.class);
				
				lResult = (Long)m.invoke(m_bsiInstance, brightnessBin, batteryRealtime, which);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }	
	
	/**
	 * The which argument is passed as is; -1 is the failure value, since byte totals are never
	 * negative.
	 */
	public long getTotalTcpBytesSent(int which)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getTotalTcpBytesSent", int.class);
				
				lResult = (Long)m.invoke(m_bsiInstance, which);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }	
	
	public long getTotalTcpBytesReceived(int which)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getTotalTcpBytesReceived", int.class);
				
				lResult = (Long)m.invoke(m_bsiInstance, which);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }		
	
	/**
	 * Mobile traffic is queried separately from the totals above; nothing here relates the two.
	 */
	public long getMobileTcpBytesSent(int which)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getMobileTcpBytesSent", int.class);
				
				lResult = (Long)m.invoke(m_bsiInstance, which);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }

	public long getMobileTcpBytesReceived(int which)
	{
		long lResult = -1;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getMobileTcpBytesReceived", int.class);
				
				lResult = (Long)m.invoke(m_bsiInstance, which);		
			}
			catch (Exception e)
			{			
			}		
		}
		
        return lResult;
    }		
	
	/**
	 * Returns the hidden per-uid collection unchanged, with its element type unchecked, or null
	 * when Prepare or the call fails.
	 */
	public SparseArray<?> getUidStats()
	{
		SparseArray<?> saResult = null;
		
		if (Prepare())
		{
			try
			{
				Method m = m_rBatteryStatsImpl.getMethod("getUidStats");
				
				saResult = (SparseArray<?>)m.invoke(m_bsiInstance);		
			}
			catch (Exception e)
			{			
			}		
		}
		
		return saResult;
	}
}
