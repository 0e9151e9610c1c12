/*
 * Gathers device storage figures into JSON objects: capacity and free space from StatFs,
 * per-package sizes, SD-card detection and per-volume usage. Package sizes come from a reflected
 * getPackageSizeInfo, whose observer callbacks hand a result back by setting a Message's obj and
 * notifying it. The requesting thread waits on that Message for at most 15 seconds. From API 26
 * they come from StorageStatsManager through reflection instead. GetStorageInfoEx drives the
 * volume report: GetSDCardInfo and SetPartitionsList fill m_sdCardPath and m_storageVolumeMap, and
 * StorageUsage starts one worker thread per volume. WaitForStorageUsage then blocks until every
 * started worker has reported back through the shared counters.
 */
package com.dortatix.framework.services.device.helpers.storage;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.dortatix.framework.services.device.helpers.NativeInterface;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;

import android.content.pm.IPackageStatsObserver;
import aidl.storage.mount.MountService;
import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.res.ids.RawResourceIds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"NewApi", "DefaultLocale"})
public class StorageInfo 
{
	// Supplies the package manager, system services, resources and the main looper to every
	// instance method and both observers; it must be non-null before any of them run.
	public Context m_ctxContext = null;
	// Null until SetPartitionsList or GetSDCardInfo picks a card path; once set it is never
	// cleared, so later calls keep the first card found unless a volume with subsystem "sd"
	// overwrites it.
	public String m_sdCardPath = null;
	// Package name to ApplicationInfo, used by AppsUsageStatsObserver and the API 26 path to mark
	// system packages; entries are added only when the name is absent, so the first info stored
	// for a package is kept.
	public HashMap<String,ApplicationInfo> m_mapPackageApplicationInfo = new HashMap<String,ApplicationInfo>();
	// Volume path to a JSON record with "Removable", "Emulated" and, when readable, "SubSystem",
	// filled by SetPartitionsList and read by GetStorageInfoEx and the vold.fstab fallback.
	public HashMap<String,JSONObject> m_storageVolumeMap = new HashMap<String,JSONObject>();

	// Incremented once per StorageUsage call on the calling thread; WaitForStorageUsage compares
	// it with the return count and resets both to zero.
	public int m_nStorageUsageCallRefCount = 0;
	// Incremented by each StorageUsage worker under m_objStorageUsageWaiter just before it
	// notifies, whether or not its measurement succeeded.
	public int m_nStorageUsageRetRefCount = 0;
	
	// Lock and condition object for the two counters; workers notify on it and WaitForStorageUsage
	// waits on it.
	public Object m_objStorageUsageWaiter = new Object();

	// Adds up the sizes reported for every package on one storage root. Once the number of
	// callbacks reaches the app count given at construction, the sum is put into the caller's
	// Message and the waiter is woken. If an app gives no answer, the count is never reached and
	// the waiter relies on its timeout.
	public class StatsObserver extends IPackageStatsObserver.Stub
	{
		/**
		 * Together with m_bIsExternalEmulated this picks which PackageStats fields are added for
		 * the storage root being measured.
		 */
		public boolean m_bIsData = false;
		public boolean m_bIsExternalEmulated = false;
		/**
		 * Expected callback count, set to the number of packages requested; the Message is filled
		 * only when m_nAppsReceived equals it exactly.
		 */
		public int m_nNumberOfApps = 0;
		public int m_nAppsReceived = 0;
		public long m_uAppsSize = 0;
		public Message appsReady;
		public StatsObserver(boolean bIsData, boolean bIsExternalEmulated, int nNumberOfApps, Message msg)
		{
			appsReady = msg;
			m_bIsData = bIsData;
			m_bIsExternalEmulated = bIsExternalEmulated;
			m_nNumberOfApps = nNumberOfApps;
		}
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean bSuccess)
		{
			synchronized(this)
			{				
				// Worked cases: emulated and external adds codeSize, externalObbSize (API 9+) and
				// externalCodeSize; emulated and data adds nothing but still counts the reply;
				// non-emulated data adds code, cache and data sizes; non-emulated external adds
				// only the OBB and external code sizes.
				if (m_bIsExternalEmulated)
				{
					// on emulated storage the data partition adds nothing here
					if (!m_bIsData)
					{
						m_uAppsSize += pStats.codeSize;
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
						{
							m_uAppsSize += pStats.externalObbSize;
						}
						
						m_uAppsSize += pStats.externalCodeSize;
					}
				}
				else
				{
					if (m_bIsData)
					{
						m_uAppsSize += (pStats.codeSize + pStats.cacheSize + pStats.dataSize);
					}
					else
					{
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
						{
							m_uAppsSize += pStats.externalObbSize;
						}
						
						m_uAppsSize += pStats.externalCodeSize; 
					}
				}

				m_nAppsReceived++;
				// The Message lock is taken inside the observer's own lock; the requester holds
				// the Message lock from before the first request until wait(), so this notify
				// cannot run before it is waiting.
				if(m_nAppsReceived == m_nNumberOfApps)
				{
					synchronized (appsReady) 
					{
						// Boxed as a Long, which StorageUsage unboxes when storing "Apps"; obj
						// stays null if the count is never reached.
						appsReady.obj = m_uAppsSize;
						appsReady.notify();
					}
				}
			}
		}
	}
	
	// Builds one JSON record per package reply (Name, Label, Size, optional Running, IsThirdParty)
	// into m_appsUsage, and hands the whole array to the waiting GetAppsStorageUsage once every
	// expected reply has arrived.
	public class AppsUsageStatsObserver extends IPackageStatsObserver.Stub
	{
		public int m_nNumberOfApps = 0;
		public int m_nAppsReceived = 0;
		public Message m_appsUsageMessage = null;
		public HashMap<String, Boolean> m_mapCurrentRunningApps = null;
		public long totalAppsSize = 0;
		public JSONArray m_appsUsage = new JSONArray();
		
		public AppsUsageStatsObserver(int nNumberOfApps, Message msg)
		{
			m_appsUsageMessage = msg;
			m_nNumberOfApps = nNumberOfApps;
			// Running apps are read once here, so "Running" reflects what was running when the
			// requests were issued, not when each reply arrives.
			m_mapCurrentRunningApps = ApplicationUtils.GetCurrentRunningApps(m_ctxContext);
		}
		
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean bSuccess) 
		{
			synchronized(this)
			{				
				JSONObject appsInfo = new JSONObject();
				
				// Size covers code, data, OBB, external code, external data and external media
				// bytes; cacheSize is left out. Example: code 10 MB, data 5 MB, external data 2 MB
				// gives a Size of 17 MB.
				long currentAppSize = 0;
				
				currentAppSize += pStats.codeSize;
				currentAppSize += pStats.dataSize;
				
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
					currentAppSize += pStats.externalObbSize;
				
				currentAppSize += pStats.externalCodeSize;

				currentAppSize += pStats.externalDataSize;
				currentAppSize += pStats.externalMediaSize;
				
				try
				{
					appsInfo.put("Name", pStats.packageName);
					appsInfo.put("Label", ApplicationUtils.GetPackageLabel(m_ctxContext, pStats.packageName));
					appsInfo.put("Size", currentAppSize);
					
					// Add current app size to total size
					totalAppsSize += currentAppSize;
					
					if ((m_mapCurrentRunningApps != null) && (m_mapCurrentRunningApps.containsKey(pStats.packageName)))
						appsInfo.put("Running", true);
					
					// A package counts as third-party unless its flags carry FLAG_SYSTEM or
					// FLAG_UPDATED_SYSTEM_APP; a package missing from m_mapPackageApplicationInfo
					// is reported as third-party.
					boolean bThirdParty = true;
					ApplicationInfo appInfo = m_mapPackageApplicationInfo.get(pStats.packageName);
	            	if (appInfo != null)
	            	{
	            		if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM)!= 0)||((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
	            			bThirdParty = false;
	            	}	
					
					appsInfo.put("IsThirdParty", bThirdParty);
					m_appsUsage.put(appsInfo);
				}
				catch(Exception e)
				{
					Logger.log("[StorageInfo] (onGetStatsCompleted) Exception: " + e);
				}						
			}

			// Counted under the observer's lock and incremented only by callbacks. A failed
			// put still counts, so the total is always reached once every package has answered.
			synchronized(this)
			{
				m_nAppsReceived++;
				if(m_nAppsReceived == m_nNumberOfApps)
				{
					synchronized (m_appsUsageMessage) 
					{
						m_appsUsageMessage.obj = m_appsUsage;
						m_appsUsageMessage.notify();
					}
				}
			}
		}
		
	}
	
	// i need to save the list of partitions to enter the occupied size of each partition
	public HashMap<File, Boolean> m_partitionsList = new HashMap<File, Boolean>();
	
	// Only stores the context; volume and card state are discovered later by SetPartitionsList.
	public StorageInfo(Context ctx)
	{
		m_ctxContext = ctx;
		m_sdCardPath = null;
	}
	
	// Rounds the external storage directory's total size up to the next power-of-two capacity
	// between 8 and 256 GiB. Example: 27,917,287,424 bytes is 26 GiB after integer division, which
	// falls in the 16–32 band and returns 32 GiB. Sizes whose whole-GiB value is 0, exactly 8, 16,
	// 32, 64 or 128, or 256 and above, are returned unrounded.
	public static long GetModelCapacity()
	{
		StatFs stat_fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long totalSize, BytesAvailable;
		// The long block getters exist from API 18; older devices use the int getters, each cast
		// to long before multiplying so the product cannot overflow int.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) 
		{
			totalSize = stat_fs.getBlockSizeLong() * stat_fs.getBlockCountLong();
		}
		else 
		{
			totalSize = (long) stat_fs.getBlockSize() * (long) stat_fs.getBlockCount();
		}
		int GByteAvailable;
		BytesAvailable =totalSize;
		// Integer division truncates, so 8.9 GiB becomes 8 and hits none of the open ranges below,
		// returning the raw byte count.
		GByteAvailable = (int) (BytesAvailable / 1024/ 1024 / 1024);
		Log.v("devinfo", "GetTotalInternalStorageSize is called"+ GByteAvailable);

		if (0 < GByteAvailable && GByteAvailable < 8) 
		{
			// The int literal 1,073,741,824 fits in an int, and multiplying by 8L promotes the
			// product to long, giving 8,589,934,592 bytes.
			BytesAvailable = (1024 * 1024 * 1024) * 8L;
			return BytesAvailable;
		}
		else if (8 < GByteAvailable && GByteAvailable < 16) 
		{
			BytesAvailable = (1024 * 1024 * 1024) * 16L;
			return BytesAvailable;
		} 
		else if (16 < GByteAvailable && GByteAvailable < 32) 
		{
			BytesAvailable = (1024 * 1024 * 1024) * 32L;
			return BytesAvailable;
		} 
		else if (32 < GByteAvailable && GByteAvailable < 64)
		{
			BytesAvailable = (1024 * 1024 * 1024) * 64L;
			return BytesAvailable;
		} 
		else if (64 < GByteAvailable && GByteAvailable < 128)
		{
			BytesAvailable = (1024 * 1024 * 1024) * 128L;
			return BytesAvailable;
		} 
		else if (128 < GByteAvailable && GByteAvailable < 256) 
		{
			BytesAvailable = (1024 * 1024 * 1024) * 256L;
			return BytesAvailable;
		} 
		else
			return BytesAvailable;
	}

	// Returns the total size of the root, data and, when it can be opened, /vendor file systems in
	// whole GiB, rounded to nearest. Example: 3 GiB + 50 GiB + 0.5 GiB gives 53.5, which
	// Math.round makes 54. Below API 18 nothing is measured and 0 is returned.
	public static long GetSystemStorageSize() 
	{
		double systemSize = 0;
		double systemSizeTo = 0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) 
		{
			StatFs rootpath = null;
			StatFs datapath = null;
			StatFs vendorpath = null;
			try 
			{
				// Each StatFs is built in its own try so one unreadable path leaves only that
				// reference null.
				rootpath = new StatFs(Environment.getRootDirectory().getPath());
			} 
			catch (Exception ew) 
			{
			}
			try 
			{
				datapath = new StatFs(Environment.getDataDirectory().getPath());
			} 
			catch (Exception ew)
			{
			}
			try 
			{
				vendorpath = new StatFs("/vendor");
			} 
			catch (Exception ew) 
			{
			}
			
			
			// get system size
			if(vendorpath != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) 
			{
				systemSize = rootpath.getTotalBytes() + datapath.getTotalBytes() + vendorpath.getTotalBytes();
			}
			else
			{
				try
				{
					systemSize = rootpath.getTotalBytes() + datapath.getTotalBytes();
				}
				catch(Exception ex) 
				{
					// could happen if storage is not mounted
				}
			}
		}
		systemSizeTo = systemSize / 1024.0 / 1024.0 / 1024.0;

		systemSize = Math.round(systemSizeTo);
		long m_system_information_size = (long)systemSize;
		return m_system_information_size;
	}
	
	// Measures the external storage directory, the same path as GetFreeExternalStorageSize, and
	// uses getFreeBlocks, which counts blocks reserved for root as well as those open to apps.
	public static long GetFreenternalStorageSize()
	{
		StatFs stat= new StatFs(Environment.getExternalStorageDirectory().getPath());
		long freeSize =0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) 
		{			
			freeSize = (long) stat.getBlockSizeLong() * (long) stat.getFreeBlocksLong();
		}
		else 
		{			
			freeSize = (long) stat.getBlockSize() * (long) stat.getFreeBlocks();
		}
		return freeSize;
	}
	
	public static long GetFreeExternalStorageSize()
	{
		StatFs stat= new StatFs(Environment.getExternalStorageDirectory().getPath());
		long freeSize =0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) 
		{			
			freeSize = (long) stat.getBlockSizeLong() * (long) stat.getFreeBlocksLong();
		}
		else 
		{			
			freeSize = (long) stat.getBlockSize() * (long) stat.getFreeBlocks();
		}
		return freeSize;
	}

	// Reads the same path and blocks as GetTotalExternalStorageSize, so both return the same total
	// byte count.
	public static long GetTotalInternalStorageSize()
	{
		StatFs stat= new StatFs(Environment.getExternalStorageDirectory().getPath());
		long totalSize, BytesAvailable;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) 
		{
			totalSize = (long) stat.getBlockSizeLong() * (long) stat.getBlockCountLong();
		}
		else 
		{
			totalSize = (long) stat.getBlockSize() * (long) stat.getBlockCount();
		}

		BytesAvailable = totalSize;

		return BytesAvailable;
	}
	
	public static long GetTotalExternalStorageSize()
	{
		StatFs stat= new StatFs(Environment.getExternalStorageDirectory().getPath());
		long totalSize, BytesAvailable;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) 
		{
			totalSize = (long) stat.getBlockSizeLong() * (long) stat.getBlockCountLong();
		}
		else 
		{
			totalSize = (long) stat.getBlockSize() * (long) stat.getBlockCount();
		}

		BytesAvailable = totalSize;

		return BytesAvailable;
	}
	
	// Each figure is put in order, so an exception keeps the keys already written and returns a
	// partial object.
	public static JSONObject GetStorageInfo()
	{
		JSONObject data = new JSONObject();
		try
		{
			data.put("FreeExternalStorageSize", GetFreeExternalStorageSize());
			data.put("TotalExternalStorageSize", GetTotalExternalStorageSize());	
			data.put("FreeInternalStorageSize", GetFreenternalStorageSize());
			data.put("TotalInternalStorageSize", GetTotalInternalStorageSize());
			data.put("IsExternalStorageRemoveable", Environment.isExternalStorageRemovable() );
		}
		catch(Exception e)
		{}
		
		return data;
	}
	
	// Parses the native extension report, one "key:size" line each, putting element 0 as the key
	// and element 1 as a long. Example: "abc:2048" stores "abc" = 2048 and replaces any earlier
	// value for that key. A line without a colon or with a non-numeric size throws, which stops
	// parsing of all later lines.
	public void FileList(File dir, JSONObject jsRet)
	{
    	 try
    	 {
	    	 String sExtensionSizeList = NativeInterface.ntvExtensionSizeList(dir.getAbsolutePath());
	    	 String []saExtensionsList = sExtensionSizeList.split("\n");
	    	 for(int i=0;i<saExtensionsList.length;i++)
	    	 {
	    		 String sExtentionSize = saExtensionsList[i];
	    		 String []saExtentionAndSize = sExtentionSize.split(":");
	    		 long uSize = Long.parseLong(saExtentionAndSize[1]);
    			 jsRet.put(saExtentionAndSize[0], uSize);
	    	 }	    		 
    	 }
    	 catch(Exception e)
    	 {
    		 Logger.log(MessageFormatter.format("[StorageInfo] (FileList) Exception: ", e));
    	 }
	}
	
	// Waits until every started StorageUsage worker has reported, then zeroes both counters for
	// the next batch. Each worker notifies once, so each wake-up recurses to re-check the counts
	// under the same reentrant lock. If interrupted, it logs and still resets the counters.
	private void WaitForStorageUsage()
	{
		synchronized(m_objStorageUsageWaiter)
		{
			if (m_nStorageUsageCallRefCount != m_nStorageUsageRetRefCount)
			{
				try{
					m_objStorageUsageWaiter.wait();
					WaitForStorageUsage();
				}
				catch(InterruptedException ie)
				{
					Logger.log("[StorageInfo] (WaitForStorageUsage) Exception: " + ie);
				}
			}
			m_nStorageUsageCallRefCount = 0;
			m_nStorageUsageRetRefCount = 0;
		}
	}
	// Returns at once; a new thread fills jsRet with "Path", "Total", "Free" and "Used", plus
	// category sizes, "Apps" and "Other" when bExtended is set. Callers must call
	// WaitForStorageUsage before reading jsRet.
	private void StorageUsage(final File dir, final boolean bExtended, final boolean bCalcApps, final boolean bIsData, final boolean bIsExternalEmulated, final JSONObject jsRet)
	{
		m_nStorageUsageCallRefCount++;
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					
					long AllFiles = 0;
					if (bExtended)
					{
					
						// Preset zeros keep these keys present even when FileList or the app
						// observer reports nothing for them; they are also part of the sum below.
						jsRet.put("Video", (long)0);
						jsRet.put("Image", (long)0);
						jsRet.put("Audio", (long)0);
						jsRet.put("Doc", (long)0);
						jsRet.put("Apps", (long)0);
						


						// The fstab-derived partition list is loaded on first extended use and
						// reused afterwards.
						if (m_partitionsList.isEmpty() == true)
				        {
				        	SetPartitionsList();
				        }
						
						FileList(dir, jsRet);
						
						
						if (bCalcApps)
						{
							try
							{
								final Message appsReady = new Message();
								
								Logger.log("initialized appsReady");
								// Holding this lock while issuing every request keeps the
								// observer's final notify, which also synchronizes on appsReady,
								// blocked until wait() releases it.
								synchronized (appsReady)
								{
									try
									{
										List<ApplicationInfo> apps = ApplicationUtils.GetInstalledApps(m_ctxContext, 512);
										
										PackageManager pm = m_ctxContext.getPackageManager();
										
				                        Class<?> classPackageManager = pm.getClass();
				                        Method methodGetPackageSizeInfo = classPackageManager.getMethod("getPackageSizeInfo",
																String.class, IPackageStatsObserver.class);
				                        Logger.log("got getPackageSizeInfo method by reflection");
				                        // One observer collects every reply for this root and
				                        // expects apps.size() callbacks. With no installed apps,
				                        // or when an invoke throws part way, that count is never
				                        // reached and the wait runs its full timeout.
				                        StatsObserver observer = new StatsObserver(bIsData, bIsExternalEmulated,  apps.size(), appsReady);
										for (ApplicationInfo info : apps)
										{
											methodGetPackageSizeInfo.invoke(pm, info.packageName, observer);											
										}										
									} catch (Exception ex)
									{
										Logger.log("[StorageInfo] (StorageUsage) Exception: " + ex);
									}
									Logger.info("Waiting for all Storage Usage answers...");
									// Waits at most 15 seconds. If fewer answers than apps.size()
									// came back, obj is still null and "Apps" stays 0.
									appsReady.wait(15*1000);
									Logger.info("Finished waiting for all Storage Usage answers...");
									if (appsReady.obj != null)
										jsRet.put("Apps",((Long)appsReady.obj).longValue()) ;
									//finished collection the storage usage
				
								}
							
							} catch (InterruptedException e)
							{
								Logger.log("[StorageInfo] (StorageUsage) Exception_2: " + e);
							}
						}
						
						// Sums every value in jsRet that is a Long, including "Apps" and the file
						// categories, into AllFiles. A non-Long value, such as the boolean
						// "Primary", fails the cast and is logged and skipped. Example: "Video"
						// 100, "Image" 50 and "Apps" 200 give 350.
						synchronized (jsRet)
						{
						// CALCULATE REST OF STORAGE
						
						 for(Iterator<String> iter = jsRet.keys();iter.hasNext();)
						 {
							String ext=iter.next();
							  try {
								AllFiles+=(Long) jsRet.get(ext);
							} catch (Exception e)
							{
								Logger.log("[StorageInfo] (StorageUsage) Exception_3: " + e);
							}
							
						 }
						}
					}
					 // Written in both modes, so every measured volume carries its path even when
					 // bExtended is false.
					 jsRet.put("Path", dir.getPath());
					 
	                // Calculate total space
	                StatFs stat_fs = new StatFs(dir.getPath());
	                double totalSize, freeSize, BytesAvailable; 
	                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
	                    // Doubles keep the block products from overflowing; Free uses available
	                    // blocks, the space open to ordinary apps, and is cast back to long when
	                    // stored.
	                    totalSize = (double) stat_fs.getBlockSizeLong() * (double) stat_fs.getBlockCountLong();
	                    freeSize = (double) stat_fs.getBlockSizeLong() * (double) stat_fs.getAvailableBlocksLong();
	                    
	                } else {
	                    totalSize = (double) stat_fs.getBlockSize() * (double) stat_fs.getBlockCount();
	                    freeSize = (double) stat_fs.getBlockSize() * (double) stat_fs.getAvailableBlocks();
	                    
	                }
	                
	                // Compared by reference: only the very String object held in m_sdCardPath
	                // selects the measured total; any other path reports GetModelCapacity's
	                // rounded figure instead.
	                if (dir.getPath() == m_sdCardPath)
	                	    jsRet.put("Total", (long)totalSize);
	                else
	                {
	                	 BytesAvailable = GetModelCapacity();
	                	 jsRet.put("Total", (long)BytesAvailable);
	                }
	                
				    jsRet.put("Free", (long)freeSize);
	                // Used absorbs any rounding in Total. Example: Total rounded up to 32 GiB with
	                // 10 GiB free gives Used 22 GiB.
	                jsRet.put("Used", jsRet.getLong("Total") - jsRet.getLong("Free"));
	                
	                // Other is what Used holds beyond the summed categories. Example: Used 22 GiB
	                // minus AllFiles 15 GiB gives Other 7 GiB.
	                if (bExtended)
	                	    jsRet.put("Other", (long)((Long) jsRet.get("Used")-AllFiles));
	                
				}
				catch(Exception e)
				{
					Logger.log(MessageFormatter.format("[StorageInfo] (StorageUsage) Exception_4: ",e));
				}	
				// Reached even after an exception, so the return count keeps pace with the call
				// count and WaitForStorageUsage does not block forever.
				synchronized(m_objStorageUsageWaiter)
				{
					m_nStorageUsageRetRefCount++;
					m_objStorageUsageWaiter.notify();
				}
			}
		}).start();
	}
	
	// Returns {"AppsStorageUsage": array}. From API 26 the array is built synchronously; below
	// that it comes from observer replies within 15 seconds. On timeout obj is still null, and
	// putting null into an org.json object removes the key, so the result is then empty.
	public JSONObject GetAppsStorageUsage()
	{
		JSONObject jsRet = new JSONObject();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
			try
			{
				JSONArray a = GetAppsStorageUsageAboveOreo();
				jsRet.put("AppsStorageUsage", a);
			} 
			catch (Exception ex) 
			{
				Logger.info(MessageFormatter.finish(ex, MessageFormatter.builder("[GetAppsStorageUsage] EXCEPTION while calling GetAppsStorageUsageAboveOreo: ")));
			}
			
			return jsRet;
		}

		// The lock is held from before the first request until wait(). The callback's notify
		// therefore can only run after this thread is waiting. If a package never answers, this
		// gives up after 15 seconds.
		Message appsUsageMessage = new Message();
		synchronized (appsUsageMessage)
		{
			
				List<ApplicationInfo> apps = ApplicationUtils.GetInstalledApps(m_ctxContext, 512);
				
				// Expects one reply per listed package; the observer hands over m_appsUsage only
				// when all have arrived.
				AppsUsageStatsObserver observer = new AppsUsageStatsObserver(apps.size(), appsUsageMessage);
				
				PackageManager pm = m_ctxContext.getPackageManager();
				
				try
				{
					Class<?> classPackageManager = pm.getClass();
	                Method methodGetPackageSizeInfo = classPackageManager.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
	                
					for (ApplicationInfo info : apps)
					{
						methodGetPackageSizeInfo.invoke(pm, info.packageName, observer);
						// The info is stored after the request is issued, so the third-party check
						// in a reply only finds packages already stored by then.
						if (!m_mapPackageApplicationInfo.containsKey(info.packageName))
		            	{
							m_mapPackageApplicationInfo.put(info.packageName, info);            				
		            	}
					}				
					
					appsUsageMessage.wait(15*1000);
					jsRet.put("AppsStorageUsage", appsUsageMessage.obj);	                    
				}  
				catch(Exception e) 
				{
					Logger.info(e.toString());
				}				
		}
     
		Logger.info("Finished collecting AppsStorageUsage");
		return jsRet;
	}
	
	// Re-runs SetPartitionsList on every call, then reports "Available", "Path", "State",
	// "Mounted" and "Present" for m_sdCardPath. When no card is known, "Available" stays false.
	// Any exception outside the inner state lookups is logged and the keys written so far are
	// returned.
	@SuppressLint("NewApi")
	public JSONObject GetSDCardInfo()
	{
		JSONObject sdCardInfo = new JSONObject();
		try
		{
			// detect the sd card
	        SetPartitionsList();
	        boolean bAvailable = true;
	      
	        if (m_sdCardPath == null)
	        {
	        	// Check if this is new version. if yes, try to enhance things
	        	if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
	        	{
        	        // From API 11, a removable primary external storage directory is itself taken
        	        // as the card when volume scanning found nothing.
        	        if (Environment.isExternalStorageRemovable())
        	        	    m_sdCardPath = Environment.getExternalStorageDirectory().getPath();
	        	}
	        }		        
	        
	        sdCardInfo.put("Available", false);
			if (m_sdCardPath != null)
			{
			        
    	        // is the sdcard inserted?
    	        // is the sdcard mounted to file system?
    	        String sState = "";
				// support old version
	        	Class<?> smClass = Class.forName("android.os.ServiceManager");
	        	Method mGetService   = smClass.getMethod("getService", String.class);
	        	IBinder binder = (IBinder) mGetService.invoke(null, "mount");
	        	MountService ms = MountService.Stub.asInterface(binder);
				try
				{
    	        	sState = ms.getVolumeState(m_sdCardPath);
    	        	// A null or empty state from the mount service is turned into an exception so
    	        	// the Environment lookup below is tried.
    	        	if (sState == null || sState == "") {
    	        		throw new Exception();
    	        	}
    	        }
    	        catch (Exception e) {
    	        	// try to use official interface if supported on devices
    	        	try {
    	        		if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
    	        		{
    	        			File sdCardPath = new File(m_sdCardPath);
    	        			sState = Environment.getExternalStorageState(sdCardPath);
    	        		}
    	        	} catch (Exception ex) {
    	        		Logger.info("Exception caught - Failed fetching SDCard state using new file object");
    	        	}
    	        }
			        
    	        sdCardInfo.put("Available", true);
    	        sdCardInfo.put("Path", m_sdCardPath);
    	        sdCardInfo.put("State", sState);
    	        // Mounted is true only for the mounted and mounted-read-only states, compared
    	        // without regard to case.
    	        sdCardInfo.put("Mounted", ((sState.compareToIgnoreCase(Environment.MEDIA_MOUNTED) == 0) || (sState.compareToIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) == 0) ? true : false);
    			
    	        // Present is false for unknown, removed, bad-removal and "eject" states; any other
    	        // state gives bAvailable, which is true here.
    	        sdCardInfo.put("Present", ((sState.compareToIgnoreCase(Environment.MEDIA_UNKNOWN) == 0) 
	        		                	|| (sState.compareToIgnoreCase(Environment.MEDIA_REMOVED) == 0)
	        		                	|| (sState.compareToIgnoreCase(Environment.MEDIA_BAD_REMOVAL) == 0)
	        		                	|| (sState.compareToIgnoreCase("eject") == 0) )  ? false : bAvailable);
			}                      
		}
		catch (Exception e)
		{
			Logger.info("Exception caught - Failed fetching SD Card information");
		}
		
		return sdCardInfo;
	}
	
	// Builds {"DeviceMemory", "InternalStorage", "ExternalStorage"}, each a JSON object filled by
	// a StorageUsage worker. The objects are put into the result before their workers finish; the
	// final WaitForStorageUsage makes the contents complete before returning.
	public JSONObject GetStorageInfoEx(boolean bExtended) 
	{
		JSONObject storageInfo = new JSONObject();
	
		try 
		{
			// Find if device is emulated
			boolean bExternalEmulated = false;
			// The second test implies the first, so emulation is read only from API 16.
			if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)&&
				(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))
			{
				bExternalEmulated = Environment.isExternalStorageEmulated();
			}
			
			// Find node "data" and "external storage"
			String dataPath = null;
			String externalDataPath = null;
			try
			{
				// Tries the hidden getLegacyExternalStorageDirectory first and falls back to the
				// EXTERNAL_STORAGE variable; if neither yields a path, later uses of
				// externalDataPath throw and the outer catch returns what has been put so far.
				Method externalLegacy = Environment.class.getMethod("getLegacyExternalStorageDirectory");
				externalDataPath = externalLegacy.invoke(null).toString();
			}
			catch (Exception ex)
			{
				externalDataPath = System.getenv("EXTERNAL_STORAGE");
			}
			
			dataPath = Environment.getDataDirectory().toString();
			
			
			// Look for external SD card
			String sdCardPath = null;
            boolean bSdCardMounted = false;
    		JSONObject sdCardInfo = GetSDCardInfo();
		    String sSdCardState = "";
			if ((sdCardInfo.has("Path"))) 
		   	{
			    // sSdCardState holds the card's "Path" value, not its state, and is compared with
			    // paths below.
			    sSdCardState = sdCardInfo.getString("Path");
     	        if ((sdCardInfo.has("Mounted"))) 
     	        {
     	        	bSdCardMounted = sdCardInfo.getBoolean("Mounted");
     	        }		  		    		
     	        
     	        // The card gets a separate measurement only when it is not the primary external
     	        // path, which is measured next anyway.
     	        if(sSdCardState.compareTo(externalDataPath) != 0)
     	        	    sdCardPath = sSdCardState;        		
		  	}
			
			// Get info on primary device
			File fPrimaryDevice = new File(externalDataPath);
			JSONObject jInferofmation = new JSONObject();
			// Now add "external" attribute
			jInferofmation.put("Primary", true);
			// Calculate total usage
			StorageUsage( fPrimaryDevice, bExtended, true, false, bExternalEmulated, jInferofmation);
			Logger.log("StorageUsage retuned "+jInferofmation.toString());
			
			String internalStorage="";
			// Try to get internal storage path from environment if exists
			String envInternalStorage = System.getenv("INTERNAL_STORAGE");
			if (envInternalStorage != null)
			{
				internalStorage = envInternalStorage;
			}
			
			// add to appropriate section
			if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD))
			{
				// A non-removable primary, or one matching INTERNAL_STORAGE ignoring case, becomes
				// DeviceMemory when emulated and InternalStorage otherwise. A removable primary is
				// kept only as ExternalStorage when it is the mounted card; otherwise its
				// measurement is not attached.
				if((!Environment.isExternalStorageRemovable()) || (internalStorage.compareToIgnoreCase(externalDataPath) == 0))
				{
					if (bExternalEmulated)
						storageInfo.put("DeviceMemory", jInferofmation);
					else
						storageInfo.put("InternalStorage", jInferofmation);
				}
				else
				{
					if((sSdCardState.compareTo(externalDataPath) == 0) && bSdCardMounted)
				    {
						storageInfo.put("ExternalStorage", jInferofmation);
				    }
				}
			}
			else
			{
				if (bExternalEmulated)
					storageInfo.put("DeviceMemory", jInferofmation);
				else
					storageInfo.put("InternalStorage", jInferofmation);
			}
			
			
			// if we're still missing the data partition, add it here
			if (!storageInfo.has("DeviceMemory"))
			{
				File fDataPath = new File(dataPath);
				JSONObject jsDataJsonInfo = new JSONObject();			
				// The data directory is measured as a data root, so on non-emulated storage the
				// observer adds code, cache and data bytes per package.
				StorageUsage(fDataPath, bExtended, true, true, bExternalEmulated, jsDataJsonInfo);
				
				storageInfo.put("DeviceMemory", jsDataJsonInfo);
			}
			
			// if we haven't found an SD card, look for one here
			if ((sdCardPath != null) && (bSdCardMounted) && (!storageInfo.has("ExternalStorage")))
			{
				File fSDCardPath = new File(sdCardPath);
				JSONObject jsSDCardJsonInfo = new JSONObject();			
				// The card is measured without app sizes, since the app observer is only run for
				// the primary and data roots.
				StorageUsage(fSDCardPath, bExtended, false, false, bExternalEmulated, jsSDCardJsonInfo);
				
				storageInfo.put("ExternalStorage", jsSDCardJsonInfo);
			}
			
			// look for other mounted storages if we couldn't find an internal storage in above section
			if (!storageInfo.has("InternalStorage"))
			{
				// Candidates exclude removable volumes, volumes whose subsystem contains "usb"
				// ignoring case, and the data and primary external paths; a volume whose record
				// lacks these values is treated as non-removable with no subsystem.
				Set<String> keys = m_storageVolumeMap.keySet();
				Iterator<String> iter = keys.iterator();
				
				while(iter.hasNext())
				{
					String sVolumePath = iter.next();
					
					// not removable ?
		        	boolean bRemovable = false;
		        	try
		        	{
		        		bRemovable = m_storageVolumeMap.get(sVolumePath).getBoolean("Removable");
		        	}
		        	catch(Exception ex)
		        	{
		        		Logger.log("[StorageInfo] (GetStorageInfoEx) failed to get Removable value " + ex);
		        	}
		        	
		        	// skip if it is SDCARD
		        	String sSubSystem = null;
		        	try
		        	{
		        		sSubSystem = m_storageVolumeMap.get(sVolumePath).getString("SubSystem");
		        	}
		        	catch(Exception ex)
		        	{
		        		Logger.log("[StorageInfo] (GetStorageInfoEx) failed to get SubSystem value " + ex);
		        	}       	
		        	
		        	// was it handled already ?
		        	if (bRemovable)
		        		continue;
		        	
		        	if (sSubSystem != null)
		        	{
		        		if (sSubSystem.toLowerCase().contains("usb"))
		        				continue;
		        	}
		    			        	    				
		        	// skip the default data and external storage partitions
					if ( (sVolumePath.compareTo(dataPath) == 0) || (sVolumePath.compareTo(externalDataPath) == 0) )
						continue;    
					
					try
					{
						File fInternalStoragePath = new File(sVolumePath);
						JSONObject jsInternalStorageJsonInfo = new JSONObject();			
						StorageUsage(fInternalStoragePath, bExtended, false, false, bExternalEmulated, jsInternalStorageJsonInfo);
						
						// The measurement threads are waited for first, so "Total" has been
						// written. Only the first candidate volume is ever tried.
						WaitForStorageUsage();
						long tSize = jsInternalStorageJsonInfo.getLong("Total");
						
						// don't add if size is zero
						if (tSize != 0)
						{
							storageInfo.put("InternalStorage", jsInternalStorageJsonInfo);
						}				
						
						break;
					}
					catch(Exception ex)
					{
						Logger.log("[StorageInfo] (GetStorageInfoEx) Exception: " + ex);					
						break;
					}					
				}					
			}		
		}
		catch(Exception e)
		{
			Logger.log(MessageFormatter.format("[StorageInfo] (GetStorageInfoEx) Exception_2: ",e));
		}
		
		// Blocks until every worker started above has filled its object, including after an
		// exception in the body, then resets the counters.
		WaitForStorageUsage();
		return storageInfo;
	}
	
	// Builds a StorageManager by reflection, trying the (Looper), then (ContentResolver, Looper),
	// then (Context, Looper) constructors, lists its volumes into m_storageVolumeMap and chooses
	// m_sdCardPath. If no card is chosen, it falls back to the dev_mount lines in vold.fstab
	// checked against /proc/mounts. Any exception outside the per-volume loop skips straight to
	// that fallback.
	@SuppressLint("DefaultLocale")
    private void SetPartitionsList()
    {
		Method getVolumeListMethod = null;				
        // 1. Check if the device is multisd
        try 
        {        	
        	int iSdkVersion = android.os.Build.VERSION.SDK_INT;
        	Class<?> smClass = Class.forName("android.os.storage.StorageManager");
        	Object smObject;
        	
        	try{
				Constructor<?> smContructor = smClass.getConstructor(Looper.class);
        		smObject = smContructor.newInstance(m_ctxContext.getMainLooper());
        	}
        	catch(NoSuchMethodException e)
        	{
                Logger.log("[StorageInfo] (SetPartitionsList) failed to get StorageManager: " + e);

                try
                {   
                	Constructor<?> smContructor = smClass.getConstructor(ContentResolver.class, Looper.class);
            		smObject = smContructor.newInstance(m_ctxContext.getContentResolver(), m_ctxContext.getMainLooper());
                }
                catch(NoSuchMethodException ee)
                {
                	Constructor<?> smContructor = smClass.getConstructor(Context.class, Looper.class);
            		smObject = smContructor.newInstance(m_ctxContext, m_ctxContext.getMainLooper());
                }
        	}
        	
        	getVolumeListMethod = smClass.getMethod("getVolumeList");
        					
			Object[] storageVolumes = (Object[]) getVolumeListMethod.invoke(smObject);
			
    		Class<?> storageVolumeClazz = null;        		
    		// With no volumes the class is loaded by name, so the method lookups below still
    		// succeed and the loop simply does nothing.
    		if(storageVolumes.length > 0)
    		{
    			storageVolumeClazz = storageVolumes[0].getClass();
    		}
    		else // something wrong with storage
    		{
    			storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
    		}
    		
			Field mSubSystemField = null;
			
			try
			{
	    		// The field is looked up on the runtime class only; when it is absent, the
	    		// removable-and-not-usb rule below picks the card instead.
	    		mSubSystemField = storageVolumeClazz.getDeclaredField("mSubSystem");
	            mSubSystemField.setAccessible(true);
			}
			catch(Exception e)
			{
				mSubSystemField = null;
                Logger.log("[StorageInfo] (SetPartitionsList) failed to get mSubSystem: " + e);
			}
    			
    		Method getPathMethod = storageVolumeClazz.getMethod("getPath");
    		Method isRemovableMethod = storageVolumeClazz.getMethod("isRemovable");
    		Method isEmulatedMethod = storageVolumeClazz.getMethod("isEmulated");			
			
    		String sVolumePath = null;
    		boolean bRemovable = false;
    		boolean bEmulated = false;
    		String sSubSystem = null;
    		JSONObject jsVolumeJson = null;
    		
    		for(int i = 0; i < storageVolumes.length; i++)
    		{
    			try
    			{
    				// Each volume is read in its own try, so one failing volume is logged and left
    				// out of the map without stopping the rest.
    				sVolumePath = (String)getPathMethod.invoke(storageVolumes[i]);
	        		bRemovable = (Boolean)isRemovableMethod.invoke(storageVolumes[i]);

	        		bEmulated = (Boolean)isEmulatedMethod.invoke(storageVolumes[i]);
	        			        		
	        		jsVolumeJson = new JSONObject();
	        		jsVolumeJson.put("Removable", bRemovable);
	        		jsVolumeJson.put("Emulated", bEmulated);				
	        		if(null != mSubSystemField)
	            	{
	    				sSubSystem = (String)mSubSystemField.get(storageVolumes[i]);
	    				
	            		String mSD_SUB_SYS = "sd";
	            		
	            		jsVolumeJson.put("SubSystem", sSubSystem);
	            		
	            		// A volume whose subsystem equals "sd" ignoring case becomes the card
	            		// path, replacing any earlier one; a null subsystem throws and drops that
	            		// volume.
	            		if(sSubSystem.compareToIgnoreCase(mSD_SUB_SYS) == 0)
	                	{
	                		 // set m_sdCardPath
	            			m_sdCardPath =   sVolumePath;
	                	}
	            	}
	            	else // for that we will use os version
	            	{
	            		// should check if it sd card which doesn't support usb host
	            		// Need exclude usb subsystem
	            		if (bRemovable == true && m_sdCardPath == null) {
	            			// Only the first removable volume whose path does not contain "usb"
	            			// ignoring case is taken.
	            			if (!sVolumePath.toLowerCase().contains("usb")) {
	            				m_sdCardPath = sVolumePath;
	            			}
	            		}
	            	}
	        		
    				// Keyed by path, so repeated scans replace each record rather than adding
    				// duplicates.
    				m_storageVolumeMap.put(sVolumePath, jsVolumeJson);    				    			    					
    			}
    			catch(Exception ex)
    			{
                    Logger.log("[StorageInfo] (SetPartitionsList) Exception_1: " + ex);
    			}    				    			
    		}
        
        }    
        catch (Exception e) 
        {
            Logger.log(MessageFormatter.format("[StorageInfo] (SetPartitionsList) Exception_2: ", e));
        }
        
        if (m_sdCardPath == null)
        {        
	        File fr = new File("/system/etc/vold.fstab");
	        File frmount = new File("/proc/mounts");
	        FileReader fileReader = null;
	        FileReader frm = null;
	        BufferedReader br = null;
	        BufferedReader brm = null;
	        String mountString = "";
	        try 
	        {
	            // If vold.fstab cannot be opened, /proc/mounts is not read either, mountString
	            // stays empty and the parsing block is skipped because fileReader is null.
	            fileReader = new FileReader(fr);
	            frm = new FileReader(frmount);
	            brm = new BufferedReader(frm);
	            String readLine;
	            StringBuilder mount = new StringBuilder();
	            while( (readLine = brm.readLine() ) != null )
	            {
	                // Lines are joined without separators, so the contains test below matches any
	                // substring of the whole mounts text, including across line boundaries.
	                mount.append(readLine);
	            }
	            mountString = mount.toString();
	            
	        } catch (Exception e) {
	        	Logger.log(MessageFormatter.format("[StorageInfo] (SetPartitionsList) Exception_3: ", e));
	        }
	        
            try 
            {
		        if( fileReader != null )
		        {
	                br = new BufferedReader(fileReader);
	                String line = br.readLine();
	                while (line != null) 
	                {
	                    line = line.trim();
	                    // for devices with more than one partition make checkings in the mount -l file
	                    if( line.startsWith("dev_mount") )
	                    {
	                        // Splits on single whitespace characters, so runs of spaces or tabs
	                        // produce empty tokens; res[2] is the third field only when fields are
	                        // separated by one character. Example: "dev_mount x /mnt/y auto" gives
	                        // res[2] = "/mnt/y".
	                        String[] res = line.split("\\s");
	                        if( res.length > 2 )
	                        {
	                        	String partition = res[2];
	                            // A mount point is accepted when the line mentions mmc_host
	                            // ignoring case, or when it is longer than four characters and
	                            // appears in the mounts text.
	                            if ( line.toLowerCase().contains("mmc_host") || ( partition.length() > 4 && mountString.contains(partition)) )
	                            {
	                            	m_partitionsList.put(new File(partition), true);
		                            // check if this point is the SD Card
		                            if(m_sdCardPath == null) // If I haven't found already a Removable Partition.
		                            {
		                                boolean bRemoved = false;
		                                // A mount point unknown to the volume map is assumed
		                                // removable unless it equals the primary external storage
		                                // directory; a known one uses its recorded "Removable"
		                                // value.
		                                if(!m_storageVolumeMap.containsKey(partition))
		                                {
		                                    String extDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		                                    String drive = partition;

		                                    if( extDir.equals(drive) ) // if is the external data storage don't check it
		                                        bRemoved = false;
                                    		else 
		                                    {
		                                       bRemoved = true;
		                                    }
		                                }
		                                else
		                                {
		                                   JSONObject jsVolumeJson = m_storageVolumeMap.get(partition);
		                                   try
		                                   {
		                                       bRemoved = jsVolumeJson.getBoolean("Removable");
		                                   }catch(Exception e){
		                                	   Logger.log("[StorageInfo] (SetPartitionsList) failed to get Removable: " + e); 
		                                   }
		                                }

		                                if( bRemoved )
		                                	m_sdCardPath = partition;                                   
		                            }
	                            }
	                        }
	                    }
	                    line = br.readLine();
	                }
		        }
            } 
            catch (IOException e) 
            {
            	Logger.log("[StorageInfo] (SetPartitionsList) Exception_4: " + e);
            }
	        finally
	        {
	        	// Each reader is closed in its own try so a failure closing one still lets the
	        	// others close.
	        	try
	            {
	        		if(fileReader != null)
	        		{
	        			fileReader.close();
	        		}
	            } catch (IOException e) {
	            	Logger.log(MessageFormatter.format("[StorageInfo] (SetPartitionsList) failed to close fr FileReader: ", e));
	            	}
	        	try
	            {
	        		if(frm != null)
	        		{
	        			frm.close();
	        		}
	            } catch (IOException e) {
	            	Logger.log(MessageFormatter.format("[StorageInfo] (SetPartitionsList) failed to close frmount FileReader: ", e));
	            	}
		        try
	            {
	        		if(br != null)
	        		{
	        			br.close();
	        		}
	            } catch (IOException e) {
	            	Logger.log(MessageFormatter.format("[StorageInfo] (SetPartitionsList) failed to close br BufferedReader: ", e));
	            	}
		        try
	            {
	        		if(brm != null)
	        		{
	        			brm.close();
	        		}
	            } catch (IOException e) {
	            	Logger.log(MessageFormatter.format("[StorageInfo] (SetPartitionsList) failed to close brmount BufferedReader: ", e));
	            	}
	        }
        } // if  (m_sdCardPath == null)
    }
	
	// Uses StorageStatsManager through reflection to return one record per installed package, each
	// with Name, Label, Size, optional Running and IsThirdParty. If any of the reflected symbols
	// is missing, an empty array is returned. A package whose query fails is logged and left out.
	private JSONArray GetAppsStorageUsageAboveOreo(){
		Logger.info("[GetAppsStorageUsageAboveOreo] Device is above android 8 (oreo), calculate apps storage using StorageStatsManager API");
		JSONArray appsUsage = new JSONArray();
		
		PackageManager pp = null;
		List<ApplicationInfo> apps;
		
		Field uuid;
		Object StorageStatsManager;
		Method queryStatsForUid;
		Method getAppBytes;
		Method getCacheBytes;
		Method getDataBytes;
		
		try {
			Class StorageStatsManagerClass = Class.forName("android.app.usage.StorageStatsManager");
			Class StorageStatsClass = Class.forName("android.app.usage.StorageStats");
			queryStatsForUid = StorageStatsManagerClass.getMethod("queryStatsForUid", UUID.class, int.class);
			getAppBytes = StorageStatsClass.getMethod("getAppBytes");
			getCacheBytes = StorageStatsClass.getMethod("getCacheBytes");
			getDataBytes = StorageStatsClass.getMethod("getDataBytes");
			uuid = ApplicationInfo.class.getField("storageUuid");			
		} catch (Exception ex) {
			Logger.info(MessageFormatter.finish(ex, MessageFormatter.builder("[GetAppsStorageUsageAboveOreo] EXCEPTION while reflecting our way through new SDK 26 symbols: ")));
			return appsUsage;
		}
		
		
		long totalAppsSize = 0;
		
		pp = m_ctxContext.getPackageManager();
	
		//get a list of installed apps.
		apps = pp.getInstalledApplications(512);
	
		StorageStatsManager =  m_ctxContext.getSystemService(Context.STORAGE_STATS_SERVICE);
		
		// Running apps are read once, before the loop, and shared by every record.
		HashMap <String,Boolean> mapCurrentRunningApps = ApplicationUtils.GetCurrentRunningApps(m_ctxContext);
		
		for (ApplicationInfo packageInfo : apps)
		{
			try
			{
				JSONObject appsInfo = new JSONObject();
				Object storageStats = queryStatsForUid.invoke(StorageStatsManager, uuid.get(packageInfo), packageInfo.uid);
				
				if (!m_mapPackageApplicationInfo.containsKey(packageInfo.packageName))
            	{						
						m_mapPackageApplicationInfo.put(packageInfo.packageName, packageInfo);            				
            	}
				
				ApplicationInfo appInfo = m_mapPackageApplicationInfo.get(packageInfo.packageName);
				
				// Size here is app plus cache plus data bytes, unlike the pre-API 26 observer,
				// which leaves cache out. Example: 40 MB app, 5 MB cache and 15 MB data give 60
				// MB.
				long currentAppSize = ((Long)getAppBytes.invoke(storageStats)).longValue();
				currentAppSize += ((Long)getCacheBytes.invoke(storageStats)).longValue();
				currentAppSize += ((Long)getDataBytes.invoke(storageStats)).longValue();
				// Add current app size to total size
				totalAppsSize += currentAppSize;
				
				Logger.info("[GetAppsStorageUsageAboveOreo] Package: " + packageInfo.packageName + " takes "+ currentAppSize + " bytes and total apps is " + totalAppsSize/1024/1024);

				appsInfo.put("Name", packageInfo.packageName);
				appsInfo.put("Label", ApplicationUtils.GetPackageLabel(m_ctxContext, packageInfo.packageName));
				appsInfo.put("Size", currentAppSize);
				
				if ((mapCurrentRunningApps != null) && (mapCurrentRunningApps.containsKey(packageInfo.packageName)))
					appsInfo.put("Running", true);
				
				boolean bThirdParty = true;
				if (appInfo != null)
            	{
            		if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM)!= 0)||((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
            			bThirdParty = false;
            	}	
				
				appsInfo.put("IsThirdParty", bThirdParty);
				appsUsage.put(appsInfo);
			}
			catch (Exception ex)
			{
				Logger.info(MessageFormatter.builder("[GetAppsStorageUsageAboveOreo] EXCEPTION while getting info for package: ").append(packageInfo.packageName).append(":").append(ex.toString()).toString());
			}			
		}
		
		return appsUsage;
	}
	
	// Reads the whole raw file-types resource into one byte array sized by available() and passes
	// it as a String, decoded with the platform default charset, to the native extension map. The
	// synchronized block keeps two concurrent calls on one instance from preparing the map at the
	// same time.
	private void InitFileTypeMap()
	{
		InputStream is = null;
		is = m_ctxContext.getResources().openRawResource(RawResourceIds.file_types_raw);	 
		try 
		{
			synchronized (this) 
			{
			    int size = is.available();
			    byte[] b = new byte[size]; 
			    is.read(b);	
			    NativeInterface.ntvPrepareExtentionMap(new String(b));
	        }	        
	        
		} 
		catch (Exception e) 
		{
			Logger.log(MessageFormatter.format("[StorageInfo] (InitFileTypeMap) Exception: ", e));
		} 
	}
}
