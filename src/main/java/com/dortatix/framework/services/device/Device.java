/*
 * Exposes device information, settings reads and writes, and numbered device commands as the
 * "device" service, and answers every request through a Promise. setServiceMethodsMap links IPC
 * request ids to the public methods and records their parameter names and types.
 * internalServiceInitialize must run before those methods, because it sets the shared ResultCache
 * they consult. Info and settings requests walk a JSON array of {"key": n} objects, try the cache
 * first, and otherwise ask the inner Info or Settings class, whose switches forward each key code
 * to InfoInternal or SettingsInternal. execute sends a command code through the inner Execute
 * class, using two counters that persist across calls to tag diagnostic runs.
 */
package com.dortatix.framework.services.device;

import android.media.AudioManager;

import androidx.core.util.Pair;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.execute.ExecuteInternal;
import com.dortatix.framework.services.device.execute.SuggestionInternal;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.info.InfoInternal;
import com.dortatix.framework.services.device.settings.SettingsInternal;

import app.common.util.log.Logger;
import app.res.ids.core.ResultCache;
import app.res.ids.promise.Promise;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

public class Device extends Service
{

	public PermissionManager mPermissionManager;
	public ResultCache mCacheInstance;
	/**
	 * Context id counter, starting at 1. It is incremented once per execute call whatever the
	 * outcome and passed to several command handlers, so each execute call sees a distinct value.
	 */
	public int mnContextIterator = 1;
	/**
	 * Context id captured when the latest diagnostic test started (codes 1 and 2). It stays 0
	 * until one has started, so an abort issued before any start passes 0.
	 */
	public int mnDiagEventLastContext = 0;

	@Override
	public void setServiceMethodsMap()
	{
		// Each IPC request id resolves to a method name; getHandle is mapped here but gets no
		// parameter name or type entries below, as it takes no arguments.
		mServiceMethodsMap.put(IPC.protocol.request.info.GET, "getDeviceInfo");
		mServiceMethodsMap.put(IPC.protocol.request.settings.GET, "getSettings");
		mServiceMethodsMap.put(IPC.protocol.request.settings.SET, "setSettings");
		mServiceMethodsMap.put(IPC.protocol.request.control.EXECUTE, "execute");
		mServiceMethodsMap.put(IPC.protocol.request.GET_HANDLE, "getHandle");


		// Mapping of all API methods parameter names
		mNativeMethodParamNames.put("getDeviceInfo", new String[] { "values" });
		mNativeMethodParamNames.put("getSettings", new String[] { "values" });
		mNativeMethodParamNames.put("setSettings", new String[] { "values" });
		// Name and type arrays line up by position with each method's parameters, e.g. execute(int
		// code, JSONArray params) pairs "code" with int.class and "params" with JSONArray.class;
		// keep the two maps in step when changing a signature.
		mNativeMethodParamNames.put("execute", new String[] { "code", "params" });

		// Mapping of all API methods parameter types
		mNativeMethodParamTypes.put("getDeviceInfo", new Class<?>[] { JSONArray.class });
		mNativeMethodParamTypes.put("getSettings", new Class<?>[] { JSONArray.class });
		mNativeMethodParamTypes.put("setSettings", new Class<?>[] { JSONArray.class });
		mNativeMethodParamTypes.put("execute", new Class<?>[] { int.class, JSONArray.class });

	}

	@Override
	public void setServiceName()
	{
		mServiceName = "device";
	}

	@Override
	public Promise internalServiceInitialize()
	{
		// The cache is a static shared instance: it is created and initialised only when absent,
		// so a later Device initialisation reuses the existing cache and its contents.
		if (ResultCache.instance == null)
		{
			ResultCache.instance = new ResultCache();
			ResultCache.instance.init();
		}

		mCacheInstance = ResultCache.instance;

		mPermissionManager = PermissionManager.GetInstance(mContext);

		// The cache and permission manager are assigned before the base initialisation runs, so
		// both are set by the time the returned promise exists.
		return super.internalServiceInitialize();
	}

	public Promise getDeviceInfo(JSONArray values)
	{
		Logger.e("[Device] Getting Device Info");
		Promise promise = new Promise();
		JSONObject tempObject = null;
		Result results = null;
		JSONArray resultArray = new JSONArray();
		JSONObject jsonResults = new JSONObject();
		Info info = null;

		try
		{
			info = new Info();
			// Each element must be a JSON object with an integer "key"; results keep request
			// order, one output entry per input element.
			for(int i = 0; i < values.length(); i++)
			{
				tempObject = new JSONObject();
				int keyCode = ((JSONObject) values.get(i)).getInt("key");
				if(mCacheInstance.hasInfo(keyCode))
				{
					results = mCacheInstance.getInfo(keyCode);
				}
				else
				{
					results = info.get(keyCode);
					// Only keys listed in infoKeys are cached, and only when the lookup succeeded
					// with a non-null answer, so a failed or empty read is attempted again on the
					// next request.
					if (mCacheInstance.infoKeys.contains(keyCode) && results.getErrorCode() == Types.ErrorCode.success && results.getAnswer() != null)
					{
						mCacheInstance.putInfo(keyCode, results);
					}
				}
				tempObject.put("key", keyCode);
				tempObject.put("value", results.getAnswer());
				// The error code travels as the enum ordinal, so reordering Types.ErrorCode
				// changes the numbers clients receive.
				tempObject.put("errorCode", results.getErrorCode().ordinal());
				resultArray.put(tempObject);
			}
			jsonResults.put("values", resultArray);
		}
		catch(JSONException e)
		{
			// Parse errors are only logged; the finally block still resolves the promise.
			Logger.e("[Device] JSON Parse exception");
		}
		finally
		{
			// If a JSONException stops the loop, "values" is never put, so the promise resolves
			// with an object lacking it, e.g. {} when the first element has no "key".
			promise.resolve(jsonResults);
		}
		return promise;
	}

	public Promise getHandle()
	{
		Promise promise = new Promise();
		// Resolves with a fixed string rather than a JSONObject, unlike the other handlers.
		promise.resolve("{result: 1}");
		return promise;
	}

	public Promise getSettings(JSONArray values)
	{
		Logger.e("[Device] Getting Settings");
		Promise promise = new Promise();
		Settings settings = null;
		Result results = null;
		JSONArray resultArray = new JSONArray();
		try
		{
			settings = new Settings();
			JSONObject tempObject = null;
			JSONObject jsonResults = new JSONObject();
			int keyCode;
			for(int i = 0; i < values.length(); i++)
			{
				tempObject = new JSONObject();
				keyCode = ((JSONObject) values.get(i)).getInt("key");
				// Cached settings are read through hasSetting and getCached, not the info cache
				// methods used by getDeviceInfo.
				if(mCacheInstance.hasSetting(keyCode))
				{
					results = mCacheInstance.getCached(keyCode);
				}
				else
				{
					results = settings.get(keyCode);
					// A successful non-null read is stored in settingsCache as a pair of the
					// current time in milliseconds and the result; the membership test here checks
					// infoKeys, and nothing is stored when settingsCache is null.
					if (mCacheInstance.infoKeys.contains(keyCode) && results.getErrorCode() == Types.ErrorCode.success && results.getAnswer() != null)
					{
						// Cache the setting together with the time it was read
						if (mCacheInstance.settingsCache != null)
						{
							mCacheInstance.settingsCache.put(keyCode, new Pair<>(System.currentTimeMillis(), results));
						}
					}
				}
				tempObject.put("key", keyCode);
				tempObject.put("value", results.getAnswer());
				tempObject.put("errorCode", results.getErrorCode().ordinal());
				resultArray.put(tempObject);
			}

			jsonResults.put("values", resultArray);

			promise.resolve(jsonResults);
		}
		catch(Exception e)
		{
			Logger.e("[Device] Exception (getSettings): " + e);
			// Any failure resolves with the entries built so far: with three keys where the third
			// fails, the answer holds two entries.
			promise.resolve(new JSONObject(Collections.singletonMap("values", resultArray)));
		}
		return promise;
	}

	public Promise setSettings(JSONArray jsonArray)
	{
		Logger.e("[Device] Setting Settings");
		Promise promise = new Promise();
		Settings settings = null;
		JSONArray resultArray = new JSONArray();
		try
		{
			settings = new Settings();
			JSONObject jsonObjectArrayElement = null;
			JSONObject jsonResultObject = new JSONObject();
			int keyCode;
			Result result;
			String keyValue;
			// A null array skips the loop and resolves with {"values": []}.
			if(jsonArray != null)
			{
				for(int i = 0; i < jsonArray.length(); i++)
				{
					jsonResultObject = new JSONObject();
					jsonObjectArrayElement = (JSONObject) jsonArray.get(i);
					keyCode = jsonObjectArrayElement.getInt("key");
					// The value is always read as a string and handed to the setter as text,
					// whatever the setting's kind.
					keyValue = jsonObjectArrayElement.getString("value");
					result = settings.set(keyCode, keyValue);
					// A written setting is read afresh next time, not from the cache.
					mCacheInstance.settingsCache.remove(keyCode);
					// The echoed value is the requested one, not a value read back from the
					// device; success or failure shows only in errorCode.
					jsonResultObject.put("key", keyCode);
					jsonResultObject.put("value", keyValue);
					jsonResultObject.put("errorCode", result.getErrorCode().ordinal());
					resultArray.put(jsonResultObject);
				}
			}
			jsonResultObject = new JSONObject();
			jsonResultObject.put("values", resultArray);
			promise.resolve(jsonResultObject);
		}
		catch(Exception e)
		{
			Logger.e("[Device] Exception (getSettings): " + e);
			// Same partial answer as getSettings: entries written before the failure are kept in
			// "values".
			promise.resolve(new JSONObject(Collections.singletonMap("values", resultArray)));
		}
		return promise;
	}

	public Promise execute(int code, JSONArray params)
	{
		Logger.e("[Device] Executing " + code);
		Promise promise = new Promise();

		Execute commands = null;
		try
		{
			commands = new Execute();
			// A cached result for this code answers at once without running the command; when the
			// cache is not yet set, every code goes to Execute.start.
			if(mCacheInstance != null && mCacheInstance.hasCached(code))
			{
				promise.resolve(mCacheInstance.getCached(code));
			}
			else
			{
				commands.start(code, params, promise);
			}

		}
		catch(Exception e)
		{
			// On an exception this method does not resolve the promise itself; it only holds
			// whatever start did before failing.
			Logger.e("[Device] Exception (execute), keyCode: " + code + " " + e);
		}
		// Incremented after both branches, including cache hits and exceptions; e.g. three execute
		// calls hand out context ids 1, 2 and 3 in turn.
		mnContextIterator++;
		return promise;
	}

	/**
	 * Command dispatcher with a private constructor, so only Device creates it; it reads the outer
	 * mContext and both context counters.
	 */
	public class Execute
	{
		private Execute()
		{
		}

		public void start(int keyCode, JSONArray params, Promise promise)
		{
			ExecuteInternal executeInternal = null;
			SuggestionInternal suggestionInternal = null;

			// Fresh helper objects are built for every command, so no helper state carries from
			// one call to the next.
			executeInternal = new ExecuteInternal(mContext);
			suggestionInternal = new SuggestionInternal(mContext);

			switch(keyCode)
			{
				case 1:
				case 2:
					// The id is recorded before the test starts so a later abort (code 3) can name
					// this run: a start on the call with iterator 4 sets the value to 4, and an
					// abort on call 6 passes 4.
					mnDiagEventLastContext = mnContextIterator;
					executeInternal.startDiagnosticTest((short)keyCode, params, promise, mnContextIterator);
					break;
				case 3:
					executeInternal.diagnosticTestAbort((short)keyCode, params, promise, mnDiagEventLastContext);
					break;
				case 4:
					// Codes 3 and 4 pass no fresh context id; abort reuses the recorded one and
					// answer passes none.
					executeInternal.diagnosticTestAnswer((short)keyCode, params, promise);
					break;
				case 5:
					executeInternal.executePingTest((short)keyCode, params, promise, mnContextIterator);
					break;
				case 6:
					executeInternal.executeUninstallPackage((short)keyCode, params, promise);
					break;
				case 7:
					executeInternal.executeSystemCloseProcess((short)keyCode, params, promise);
					break;
				case 8:
					executeInternal.executeOTAUpdate((short)keyCode, params, promise);
					break;
				case 9:
					// Codes 9 and 10 call the same reset method and differ only in the boolean
					// flag, false here and true below.
					executeInternal.executeFactoryReset((short)keyCode, params, promise, false,mnContextIterator);
					break;
				case 10:
					executeInternal.executeFactoryReset((short)keyCode, params, promise, true,mnContextIterator);
					break;
				case 11:
					executeInternal.executeScan((short)keyCode, params, promise);
					break;
				case 12:
					executeInternal.openBrowser((short)keyCode, params, promise);
					break;
				case 13:
					executeInternal.launchRecentApps((short)keyCode, params, promise);
					break;
				case 14:
					// Code 14 is the one command routed to SuggestionInternal rather than
					// ExecuteInternal.
					suggestionInternal.handleSuggestion((short)keyCode, params, promise);
					break;
				case 15:
					executeInternal.executeSearchMarket((short)keyCode, params, promise);
					break;
				case 16:
					executeInternal.resetApn((short)keyCode, params, promise);
					break;
				case 17:
					executeInternal.getMultimedia((short)keyCode, params, promise);
					break;
				case 18:
					executeInternal.createShortcut((short)keyCode, params, promise);
					break;
				case 19:
					executeInternal.openDialer((short)keyCode, params, promise);
					break;
				case 20:
					executeInternal.openApplicationByPackageName((short)keyCode, params, promise);
					break;
				case 21:
					executeInternal.assertPermissions((short)keyCode, params, promise);
					break;
				case 22:
					executeInternal.openApplicationInfo((short)keyCode, params, promise);
					break;
				case 23:
					executeInternal.startUsageStatsPermissionScreen((short)keyCode, params, promise);
					break;
				case 24:
					executeInternal.getApplicationIcons((short)keyCode, params, promise);
					break;
				case 25:
					executeInternal.openAppSettings((short)keyCode, params, promise);
					break;
				case 26:
					// Codes 26 to 28 receive a context argument explicitly; code 28 is given the
					// application context instead of mContext.
					executeInternal.getAddressInfo(mContext, (short)keyCode, params, promise);
					break;
				case 27:
					executeInternal.drainBattery(mContext, (short)keyCode, params, promise);
					break;
				case 28:
					executeInternal.startTransfer(mContext.getApplicationContext(), (short)keyCode, params, promise);
					// Codes outside 1 to 28 match no case, so start returns without touching the
					// promise.
					break;
			}
		}

	}

	/**
	 * Maps setting key codes to SettingsInternal calls; get and set share codes but not coverage,
	 * as keys 9 to 13 appear only in get, while 26 and 30 appear only in set.
	 */
	public class Settings
	{
		private Settings()
		{
		}

		public Result get(int keyCode)
		{
			SettingsInternal settingsInternal = null;
			Result result = null;
			settingsInternal = new SettingsInternal(mContext);
			// This blank Result is returned for any key without a case, such as 15 or 31, so
			// callers always get a non-null object from this class.
			result = new Result();

			switch(keyCode)
			{
				case 2:
					result = settingsInternal.getWifiState();
					break;
				case 1:
					result = settingsInternal.getBluetoothState();
					break;
				case 17:
					// Keys 16 to 22 all go to getStreamVolume and differ only in the AudioManager
					// stream constant passed.
					result = settingsInternal.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
					break;
				case 18:
					result = settingsInternal.getStreamVolume(AudioManager.STREAM_MUSIC);
					break;
				case 19:
					result = settingsInternal.getStreamVolume(AudioManager.STREAM_RING);
					break;
				case 16:
					result = settingsInternal.getStreamVolume(AudioManager.STREAM_ALARM);
					break;
				case 20:
					result = settingsInternal.getStreamVolume(AudioManager.STREAM_SYSTEM);
					break;
				case 21:
					result = settingsInternal.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					break;
				case 22:
					result = settingsInternal.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
					break;
				case 4:
					result = settingsInternal.getGPSState();
					break;
				case 5:
					result = settingsInternal.getScreenOffTimeout();
					break;
				case 6:
					result = settingsInternal.getAirplaneModeState();
					break;
				case 7:
					result = settingsInternal.getDataRoamingState();
					break;
				case 8:
					result = settingsInternal.getNFCState();
					break;
				case 3:
					result = settingsInternal.getAutoScreenBrightnessState();
					break;
				case 23:
					result = settingsInternal.getHotSpotEnabled();
					break;
				case 9:
					result = settingsInternal.getSimCardExistence();
					break;
				case 10:
					result = settingsInternal.getDataSync();
					break;
				case 27:
					result = settingsInternal.getScreenBrightnessLevel();
					break;
				case 11:
					result = settingsInternal.getDNDStatus();
					break;
				case 12:
					result = settingsInternal.getDataState();
					break;
				case 25:
					result = settingsInternal.getApn();
					break;
				case 13:
					result = settingsInternal.getLiveWallpaper();
					break;
				case 14:
					result = settingsInternal.getIsBluetoothDiscoverable();
					break;
				case 28:
					result = settingsInternal.getPermissionData();
					break;
				case 29:
					result = settingsInternal.getFRPEnabled();
					break;
				case 24:
					result = settingsInternal.getPowerSavingMode();
					break;
				case 32:
					result = settingsInternal.getNetworkLocationState();
					break;
			}
			return result;
		}

		public Result set(int keyCode, String value)
		{
			SettingsInternal settingsInternal = null;
			Result result = null;
			settingsInternal = new SettingsInternal(mContext);
			// Unmapped keys in set also return this blank Result without changing anything.
			result = new Result();
			switch(keyCode)
			{
				case 2:
					result = settingsInternal.setWifiState(value);
					break;
				case 1:
					result = settingsInternal.setBluetoothState(value);
					break;
				case 17:
					// Volume writes mirror the reads: the same key codes select the same
					// AudioManager streams.
					result = settingsInternal.setStreamVolume(AudioManager.STREAM_NOTIFICATION, value);
					break;
				case 18:
					result = settingsInternal.setStreamVolume(AudioManager.STREAM_MUSIC, value);
					break;
				case 19:
					result = settingsInternal.setStreamVolume(AudioManager.STREAM_RING, value);
					break;
				case 16:
					result = settingsInternal.setStreamVolume(AudioManager.STREAM_ALARM, value);
					break;
				case 20:
					result = settingsInternal.setStreamVolume(AudioManager.STREAM_SYSTEM, value);
					break;
				case 21:
					result = settingsInternal.setStreamVolume(AudioManager.STREAM_VOICE_CALL, value);
					break;
				case 22:
					result = settingsInternal.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, value);
					break;
				case 23:
					result = settingsInternal.setHotSpotEnabled(value);
					break;
				case 4:
					result = settingsInternal.setGPSState(value);
					break;
				case 6:
					result = settingsInternal.setAirplaneModeState(value);
					break;
				case 7:
					result = settingsInternal.setDataRoamingState(value);
					break;
				case 8:
					result = settingsInternal.setNFCState(value);
					break;
				case 3:
					result = settingsInternal.setAutoScreenBrightnessState(value);
					break;
				case 5:
					result = settingsInternal.setScreenOffTimeout(value);
					break;
				case 14:
					result = settingsInternal.setBluetoothDiscoverable(value);
					break;
				case 26:
					result = settingsInternal.setWifiP2pEnabled(value);
					break;
				case 30:
					result = settingsInternal.keepDeviceScreenOn(value);
					break;
				case 27:
					result = settingsInternal.setScreenBrightnessLevel(value);
					break;
			}
			return result;
		}
	}

	/**
	 * Maps info key codes to InfoInternal calls, one fresh InfoInternal per lookup, built on the
	 * outer mContext.
	 */
	public class Info
	{
		private Info()
		{
		}

		public Result get(int keyCode)
		{
			InfoInternal infoInternal = null;
			Result result = null;
			infoInternal = new InfoInternal(mContext);
			// Keys 23 to 25, and any key above 42, have no case and come back as this blank
			// Result.
			result = new Result();
			switch(keyCode)
			{
				case 1:
					result = infoInternal.getEid();
					break;
				case 2:
					result = infoInternal.getMake();
					break;
				case 3:
					result = infoInternal.getModel();
					break;
				case 4:
					result = infoInternal.getOperatingSystem();
					break;
				case 5:
					result = infoInternal.getSoftwareVersion();
					break;
				case 6:
					result = infoInternal.getSubModelInfo();
					break;
				case 7:
					// Key 7 always passes true to getOsAtLeast; the flag is not taken from the
					// request.
					result = infoInternal.getOsAtLeast(true);
					break;
				case 8:
					result = infoInternal.getBatteryInfo();
					break;
				case 9:
					result = infoInternal.getBatteryUsageSinceCharge();
					break;
				case 10:
					result = infoInternal.getBatteryAverageLifeMsec();
					break;
				case 11:
					result = infoInternal.getUserInstalledApps();
					break;
				case 12:
					result = infoInternal.getStorageExtendedDetails();
					break;
				case 14:
					result = infoInternal.getInstalledApps();
					break;
				case 13:
					result = infoInternal.getStorageCapacityDetails();
					break;
				case 15:
					result = infoInternal.getSDCardInfo();
					break;
				case 16:
					result = infoInternal.getAppsUsage();
					break;
				case 26:
					result = infoInternal.getMobileNetworkInfo();
					break;
				case 17:
					result = infoInternal.getDataInfo();
					break;
				case 18:
					result = infoInternal.getWifiInfo();
					break;
				case 19:
					result = infoInternal.getDataAppsUsage();
					break;
				case 20:
					result = infoInternal.getServiceStatus();
					break;
				case 21:
					result = infoInternal.getSignalStrength();
					break;
				case 22:
					result = infoInternal.getIsRooted();
					break;
				case 28:
					result = infoInternal.isProximitySensorExist();
					break;
				case 29:
					result = infoInternal.isHumiditySensorExist();
					break;
				case 30:
					result = infoInternal.getDeviceCapabilities();
					break;
				case 27:
					result = infoInternal.getWirelessChargingMode();
					break;
				case 31:
					result = infoInternal.getUnknownApps();
					break;
				case 32:
					result = infoInternal.getRAMAvailable();
					break;
				case 33:
					result = infoInternal.getRAMTotal();
					break;
				case 34:
					result = infoInternal.getInstalledPackagesList();
					break;
				case 35:
					result = infoInternal.getScreenLockInfo();
					break;
				case 36:
					result = infoInternal.getSecurityPatchLevel();
					break;
				case 37:
					result = infoInternal.getUniqueId();
					break;
				case 38:
					result = infoInternal.getBluetoothInfo();
					break;
				case 39:
					result = infoInternal.getStorageEncryptionStatus();
					break;
				case 40:
					result = infoInternal.getlastRebootTime();
					break;
				case 41:
					// The only info call that is handed mContext as an argument; the others rely
					// on the context given to the InfoInternal constructor.
					result = infoInternal.isFindMyMobileEnabled(mContext);
					break;
				case 42:
					result = infoInternal.getDisplayCutoutRects();
					break;
			}
			return result;
		}
	}
}
