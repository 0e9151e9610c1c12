/*
 * Base type for every discovery method: subclasses implement availability, advertising, searching,
 * refresh and status, while initialize sets the name and registers the instance with its handler
 * before running the subclass hook.
 */
package com.dortatix.framework.services.discovery;

import android.content.Context;

import app.res.ids.promise.Promise;

import org.json.JSONObject;

public abstract class DiscoveryMethod {
	public Context mContext;
	public String mDiscoveryMethodName;
	public JSONObject mDeviceDetails = new JSONObject();
	/**
	 * Extra information keyed by service name, written and removed by Discovery.
	 */
	public JSONObject mAdditionalServiceInformation = new JSONObject();
	
	public abstract JSONObject isAvailable();
	public abstract Promise setDiscoverable(JSONObject methodParams);
	public abstract Promise setUndiscoverable();
	public abstract Promise discover();
	public abstract Promise undiscover();
	public abstract Promise refreshDiscovery();
	public abstract Promise getDiscoveryStatus();
	public abstract void setDiscoveryMethodName();
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	public void internalDiscoveryMethodInitialize() {
		
	}
	
	/**
	 * setDiscoveryMethodName must fill mDiscoveryMethodName before registration, since that value
	 * becomes the map key; the subclass hook runs only after registration.
	 */
	public void initialize(IDiscoveryMethodRegisterHandler discoveryMethodRegisterHandler) {
		setDiscoveryMethodName();
		
		discoveryMethodRegisterHandler.registerDiscoveryMethod(mDiscoveryMethodName, this);
		internalDiscoveryMethodInitialize();	
	}
}
