package com.dortatix.framework.services.pairing;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.pairing.Helpers.PairingHelper;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairing service
 */

public class Pairing extends Service {

    /**
     * HashMap containing a Helper class instance for each different pairing type supported.
	 * Supported pairing types are defined in the HelperNames enum.
     */
    public HashMap<String, PairingHelper> pairingHelpers = new HashMap<>();

     /**
      * Each constant must match a class name in the Helpers package, because
      * internalServiceInitialize loads helpers by this name through reflection.
      */
     public enum HelperNames {
        WiFiDirectPairingHelper
    }

	/***********************************************************************
	 *                         Service abstract methods
	 **********************************************************************/

    /**
     * Set the hosted service's name.
     */
    @Override
    public void setServiceName() {
        this.mServiceName = "pairing";
    }

    /**
     * Set the hosted service's methods map.
     */
    @Override
    public void setServiceMethodsMap() {
		// Each IPC request maps to a method name, and that method's parameter names and types must
		// be listed under the same name below.
		this.mServiceMethodsMap.put(IPC.protocol.request.REGISTER_LISTENER,     "registerListener");
		this.mServiceMethodsMap.put(IPC.protocol.request.CONNECT,               "connect");
		this.mServiceMethodsMap.put(IPC.protocol.request.GET_CONNECTION_STATUS, "getConnectionStatus");

		this.mNativeMethodParamNames.put("registerListener",     new String[]{ "listenerInfo" });
		this.mNativeMethodParamNames.put("connect",              new String[]{ "connectionInfo" });
		this.mNativeMethodParamNames.put("getConnectionStatus",  new String[]{});

		this.mNativeMethodParamTypes.put("registerListener",     new Class[]{ JSONObject.class });
		this.mNativeMethodParamTypes.put("connect",              new Class[]{ JSONObject.class });
		this.mNativeMethodParamTypes.put("getConnectionStatus",  new Class[]{});
    }

    /**
     * Service specific implementation of the [initialize] function.
     * @return Promise - combining the initialization promises of all helpers.
     */
    @Override
    public Promise internalServiceInitialize() {
        final ArrayList<Promise> helpersInitPromisesArr = new ArrayList<>();
        final com.dortatix.framework.services.pairing.Pairing.HelperNames [] helperNames = com.dortatix.framework.services.pairing.Pairing.HelperNames.values();

        PairingHelper mPairingHelper;

        for (com.dortatix.framework.services.pairing.Pairing.HelperNames helperName : helperNames) {
            // For example, WiFiDirectPairingHelper resolves to
            // com.dortatix.framework.services.pairing.Helpers.WiFiDirectPairingHelper.
            String pkgPath = "com.dortatix.framework.services.pairing.Helpers." + helperName;

            Promise helpersInitPromise;
            try {
                Class mPairingHelperClass = Class.forName(pkgPath);
                mPairingHelper = (PairingHelper) mPairingHelperClass.getConstructor().newInstance();
				// Helpers are keyed by getHelperName(), not by the enum name; connect and
				// registerListener look them up with the request's "type" value.
				this.pairingHelpers.put(mPairingHelper.getHelperName(), mPairingHelper);
                mPairingHelper.setContext(this.mContext);
                mPairingHelper.setServiceName(this.mServiceName);
                helpersInitPromise = mPairingHelper.initialize();
				Logger.debug("[Pairing] Helper initialized: " + pkgPath);
            } catch (Exception e) {
                Logger.debug(MessageFormatter.format(e, new StringBuilder().append("[Pairing] Exception (initializing ").append(pkgPath).append("): ")));
                // A helper that fails to load or initialize resolves to null, so one bad helper
                // never makes the combined promise fail. It is kept out of pairingHelpers only if
                // the failure came before the put above.
                helpersInitPromise = Promise.resolved(null);
            }
            helpersInitPromisesArr.add(helpersInitPromise);
        }

        Promise[] promisesArr = helpersInitPromisesArr.toArray(new Promise[helpersInitPromisesArr.size()]);
        return Promise.all(promisesArr);
    }

	/***********************************************************************
	 *                         Service specific public methods
	 **********************************************************************/

	/**
	 * Get the connection status of all Helpers within a promise.
	 * @return Promise - Resolved with a JSONObject containing details about the connection
	 * status of all Helpers.
	 */
	public Promise getConnectionStatus() {
		final Promise result = new Promise();
		ArrayList<Promise> connectionStatusPromiseArr = new ArrayList<>();

		// With no helpers, Promise.all gets an empty array. The statuses keep the map's iteration
		// order, not enum order.
		for (PairingHelper helper : this.pairingHelpers.values()) {
			connectionStatusPromiseArr.add(helper.getStatus());
		}

		Promise.all(
				connectionStatusPromiseArr.toArray(new Promise[connectionStatusPromiseArr.size()]))
				.onSuccess(new Promise.TriggerListener() {
					@Override
					public void onTrigger(Object valObj) {
						Object[] statusArr = (Object[]) valObj;
						JSONArray resolutionArr = new JSONArray();
						JSONObject resultObj, statusObj;

						// Every helper status is expected to be a JSONObject; any other type
						// throws ClassCastException here.
						for (int i = 0; i < statusArr.length; i++) {
							statusObj = (JSONObject) statusArr[i];
							resolutionArr.put(statusObj);
						}

						resultObj = new JSONObject();
						try {
							resultObj.put("connectionStatus", resolutionArr);
						} catch (JSONException e) {
                            // Ignored
                        }

						result.resolve(resultObj);
					}
				})
				.onFailure(new Promise.TriggerListener() {
					@Override
					public void onTrigger(Object errObj) {
						result.reject(errObj);
					}
				});

		return result;
	}

	/**
	 * Connect the pairing session using the provided connection parameters.
	 * @param connectionParams - JSONObject containing the required parameters.
	 * @return Promise - returned by the matching helper's connect.
	 */
	public Promise connect(JSONObject connectionParams) {
		String connectionType;

		try {
			// A missing "type" falls back to "wifiDirect". A non-String value throws
			// ClassCastException, which is not caught.
			connectionType = (String) connectionParams.get("type");
		} catch (JSONException e) {
			Logger.debug(MessageFormatter.begin("[Pairing] connect Exception getting type from connectionInfo object: ")
				.append(e.getClass().getSimpleName())
				.toString());
			connectionType = "wifiDirect";
		}

		// An unknown type, or one whose helper failed to load, gives null from get and throws
		// NullPointerException.
		return this.pairingHelpers.get(connectionType).connect(connectionParams);
	}

	/**
	 * Register listener for incoming connections.
	 * @param listenerInfo - JSONObject containing the connection type.
	 * @return Promise - returned by the matching helper's registerListener.
	 */
	public Promise registerListener(JSONObject listenerInfo) {
		String listenerType;

		try {
			listenerType = (String) listenerInfo.get("type");
		} catch (JSONException e) {
			Logger.debug(MessageFormatter.begin("[Pairing] registerListener Exception getting type from listenerInfo object: ")
					.append(e.getClass().getSimpleName())
					.toString());
			listenerType = "wifiDirect";
		}

		// Same lookup as connect: an unregistered type throws NullPointerException.
		return this.pairingHelpers.get(listenerType).registerListener(listenerInfo);
	}
}
