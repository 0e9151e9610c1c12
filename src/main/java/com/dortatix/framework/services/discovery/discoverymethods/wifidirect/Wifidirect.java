/*
 * Advertises this device's details as a DNS-SD TXT record over Wi-Fi Direct and, when asked,
 * collects DNS-SD TXT records from nearby peers, reporting results as Promise progress. The
 * discover, setDiscoverable and refreshDiscovery paths all go through
 * startAndRegisterServiceDiscovery. It clears and re-adds the local service, optionally installs
 * DNS-SD listeners, re-adds the service request, runs peer and service discovery, and then
 * schedules itself again every 30 seconds on the main-thread handler. Found records and peer-list
 * changes from the broadcast receiver both feed handleDiscoveredDevice, which keeps
 * mAvailableServices in step with the visible peers. setUndiscoverable cancels the handler loop,
 * unregisters the receiver, stops discovery and removes the local service.
 * internalDiscoveryMethodInitialize must run before any start path, because those paths call into
 * mManager and mChannel.
 */
package com.dortatix.framework.services.discovery.discoverymethods.wifidirect;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dortatix.framework.services.discovery.DiscoveryMethod;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 Discovery method that advertises a local DNS-SD service over Wi-Fi Direct
 and reports the services found on nearby peers.
 */
public class Wifidirect extends DiscoveryMethod {

    /**
     * Delay in milliseconds between one register-and-discover cycle finishing and the next one
     * starting.
     */
    public static final int DISCOVER_SERVICES_RESCAN_INTERNAL = 30000;
    /**
     * Instance name and registration type passed to WifiP2pDnsSdServiceInfo.newInstance when the
     * local service is built.
     */
    public static final String SERVICE_INSTANCE = "_mceDiscoveryService";
    public static final String SERVICE_REG_TYPE = "_presence._tcp";

    /**
     * Gains the three P2P broadcast actions in discover() and is used to register mReceiver.
     */
    public final IntentFilter mIntentFilter = new IntentFilter();

    /**
     * Services currently reported, keyed by peer deviceAddress; each value is the JSON built by
     * the TXT listener for that peer.
     */
    public final HashMap<String, JSONObject> mAvailableServices = new HashMap<>();
	public WifiP2pManager mManager;
	public WifiP2pManager.Channel mChannel;
	/**
	 * Latest peer list delivered through peerListChangePromise; handleDiscoveredDevice keeps only
	 * services whose address appears here.
	 */
	public List<WifiP2pDevice> mAvailablePeers = new ArrayList<>();
    /**
     * Set on every registration cycle and used by startUnregistration to remove the advertised
     * service.
     */
    public WifiP2pServiceInfo mServiceInfo = null;
	/**
	 * TXT record advertised to peers: "deviceDetails" is written once at initialization and
	 * "serviceInformation" is rewritten on each registration cycle.
	 */
	public Map<String, String> mRecord = new HashMap<>();
	/**
	 * Replaced with a fresh DNS-SD request by discover() and setDiscoverable(); refreshDiscovery()
	 * reuses whatever request is already here.
	 */
	public WifiP2pServiceRequest mServiceRequest = null;
	/**
	 * Runs on the main looper, so the rescan loop, the setDiscoverable timeout and the
	 * stop-discovery timeout all execute on the main thread.
	 */
	public final android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
    /**
     * Becomes true once addLocalService succeeds and false only after a teardown completes;
     * setUndiscoverable skips its work while it is false.
     */
    public boolean mDiscoverable = false;
	/**
	 * True while a teardown is in flight, so a second setUndiscoverable call resolves at once
	 * instead of starting another teardown.
	 */
	public boolean mSettingUndiscoverable = false;
	/**
	 * Receives peer lists as progress from the broadcast receiver created in discover().
	 */
	public Promise peerListChangePromise = null;
	public WifiDirectBroadcastReceiverLite mReceiver;
	/**
	 * Holds only the most recently scheduled rescan, so refreshDiscovery can cancel the pending
	 * cycle before starting a new loop.
	 */
	public Runnable mStartAndRegisterDelay = null;


	/**
	 * Rebuilds the service map from the peers visible now. Entries for peers that are still
	 * visible are kept, and deviceInfo is added when its address matches one of those peers. For
	 * example, with peers A and B, a map holding A, and deviceInfo for B, the result is {A, B};
	 * deviceInfo for an unlisted peer C is dropped. A null deviceInfo, as sent on peer-list
	 * changes, only removes peers that have disappeared. Synchronized so the listener and
	 * peer-list paths never update mAvailableServices concurrently.
	 */
	private synchronized void handleDiscoveredDevice(final JSONObject deviceInfo, final Promise discoverablePromise) {
        // fixme: reset when discovery stopped?
		HashMap <String, JSONObject> newAvailableServices = new HashMap<>();
		// finding services from peers visible at this moment
		for (final WifiP2pDevice curDevice : mAvailablePeers) {
			// Kept entries are the same objects as in the old map, so isEqualMaps sees them as
			// unchanged.
			String deviceAddress = curDevice.deviceAddress;
			if (mAvailableServices.containsKey(deviceAddress)) {
				newAvailableServices.put(deviceAddress, mAvailableServices.get(deviceAddress));
			}
			// checking if this is a new peer
			// 'deviceInfo' is the service info of a just discovered peer
			try {
				// A deviceInfo with no "deviceAddress" key makes get() throw; that exception is
				// swallowed and the record is not added.
				if (deviceInfo != null && deviceAddress.equals((String) deviceInfo.get("deviceAddress"))) {
					newAvailableServices.put(deviceAddress, deviceInfo);
				}
			} catch (JSONException ignored) {
			}
		}

        // prevent redundant calls if nothing has changed
        if (!isEqualMaps(newAvailableServices, mAvailableServices)) {
			// Reports the full current set, not just the change, and does so before the stored map
			// is replaced; the array order follows HashMap iteration.
			discoverablePromise.notifyProgress(new JSONArray(Arrays.asList(newAvailableServices.values().toArray())));
            mAvailableServices.clear();
            mAvailableServices.putAll(newAvailableServices);
        }
	}

	/**
	 * Maps are equal when they have the same size and, for every key of m1, its value equals m2's
	 * value for that key.
	 */
	private boolean isEqualMaps(Map<String,JSONObject> m1, Map<String,JSONObject> m2) {
    	if (m1.size() != m2.size()) {
    		return false;
		}
		for (String i: m1.keySet()) {
    		if (!m1.get(i).equals(m2.get(i))) {
    			return false;
			}
		}
    	return true;
	}


	/**
	 * Entry point for a first cycle; recursive rescans use the two-argument form.
	 */
	private Promise startAndRegisterServiceDiscovery(final boolean findOtherServices) {
		return startAndRegisterServiceDiscovery(findOtherServices, false);
	}

	/**
	 * Runs as a promise chain: clear local services, add the local service, install DNS-SD
	 * listeners if findOtherServices is set, then remove and re-add the service request, discover
	 * peers, discover services and schedule the next cycle. Any failure along the chain rejects
	 * pr. pr is never resolved: it only gets progress (services found, or a one-time success
	 * record) or a rejection.
	 */
	final Promise startAndRegisterServiceDiscovery(final boolean findOtherServices, final boolean isRecursiveCall) {
		final Promise pr = new Promise();
		Logger.e("[Wifidirect] startAndRegisterServiceDiscovery called");

		final Promise addLocalServicePromise = new Promise();
		final Promise clearLocalServicesPromise = new Promise();
		final Promise handleFindOtherDevices = new Promise();
		final Promise handleDiscovery = new Promise();

		handleDiscovery.onDone(new Promise.TriggerListener() {
			@Override
			public void onTrigger(Object result) {
				// The request is removed and then added again on every cycle; a failure of either
				// step ends the chain with a rejection.
				mManager.removeServiceRequest(mChannel, mServiceRequest, new WifiP2pManager.ActionListener() {
					@Override
					public void onFailure(int code) {
						Logger.e("[Wifidirect] removeServiceRequest failed: " + code);
						pr.reject(code);
					}

					@Override
					public void onSuccess() {
						mManager.addServiceRequest(mChannel, mServiceRequest, new WifiP2pManager.ActionListener() {
							@Override
							public void onFailure(int code) {
								Logger.e("[Wifidirect] addServiceRequest failed: " + code);
								pr.reject(code);
							}

							@Override
							public void onSuccess() {
								mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
									@Override
									public void onFailure(int code) {
										Logger.e("[Wifidirect] discoverPeers failed: " + code);
										// P2P busy is not treated as a failure
										if (code != 2) {
											pr.reject(code);
										} else {
											// Calls this listener's own onSuccess, so a busy
											// result (code 2) still goes on to discoverServices.
											onSuccess();
										}
									}

									@Override
									public void onSuccess() {
										mManager.discoverServices(mChannel, new WifiP2pManager.ActionListener() {
											@Override
											public void onFailure(int code) {
												// Command failed.  Check for P2P_UNSUPPORTED, ERROR, or BUSY
												if (code == 1) {
													Logger.e("[Wifidirect] P2P isn't supported on this device.");
												} else if (code == 2) {
													Logger.e("[Wifidirect] P2P busy");
												} else if (code == 3) {
													Logger.e("[Wifidirect] No service requests");
												} else {
													Logger.e("[Wifidirect] internal error");
												}
												Logger.e("[Wifidirect] discoverServices failed");
												pr.reject(code);
											}

											@Override
											public void onSuccess() {
												// on success we need to loop
												mStartAndRegisterDelay = new Runnable() {
													@Override
													public void run() {
														if (isRecursiveCall) {
															Logger.e("[Wifidirect] Delayed post run");
														} else {
															Logger.e("[Wifidirect] Post run");
														}

														// re-running the registration and forwarding its results
														final Promise startAndRegisterPr = startAndRegisterServiceDiscovery(findOtherServices, true);
														startAndRegisterPr.onProgress(new Promise.TriggerListener() {
															@Override
															public void onTrigger(Object result) {
																pr.notifyProgress(result);
															}
														});
														startAndRegisterPr.onFail(new Promise.TriggerListener() {
															@Override
															public void onTrigger(Object result) {
																pr.reject(result);
															}
														});
													}
												};
												// Scheduled after every successful cycle, so the
												// loop keeps going until the runnable is removed
												// from mHandler.
												mHandler.postDelayed(mStartAndRegisterDelay, DISCOVER_SERVICES_RESCAN_INTERNAL);
												// resolve for the non-discovery case
												if (!findOtherServices && !isRecursiveCall) {
													JSONObject ret = new JSONObject();
													try {
														ret.put("discoveryMethod", mDiscoveryMethodName);
														ret.put("errorCode", "success");
														ret.put("data", new JSONObject());
													} catch (JSONException e) {
														Logger.e("[Wifidirect] Exception: " + e.getClass().getSimpleName());
													}
													pr.notifyProgress(ret);
												}
											}
										});
									}
								});
							}
						});
					}
				});
			}
		});

		handleFindOtherDevices.onDone(new Promise.TriggerListener() {
			@Override
			public void onTrigger(Object result) {
				WifiP2pManager.DnsSdTxtRecordListener txtListener;
				/* Callback includes:
				 * fullDomain: full domain name: e.g "printer._ipp._tcp.local."
				 * record: TXT record data as a map of key/value pairs.
				 * device: The device running the advertised service.
				 */
				txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
					@Override
					public void onDnsSdTxtRecordAvailable(
							String fullDomain, Map record, WifiP2pDevice device) {

						// If the TXT record lacks "serviceInformation", the JSONObject constructor
						// throws. The exception is logged, and info still carries the device name
						// and address that were added before the failure.
						JSONObject info = new JSONObject();
						try {
							info.put("deviceName", device.deviceName);
							info.put("deviceAddress", device.deviceAddress);

							info.put("serviceInformation", new JSONObject((String)record.get("serviceInformation")));
						} catch (Exception e) {
							Logger.e("[Wifidirect] Exception: " + e);
						}

						Logger.e("[Wifidirect] Found service: " + info.toString());
						// Passing this call's pr means found services show up as progress on the
						// promise of the cycle whose listener caught them; for rescans that
						// progress is forwarded up the chain.
						handleDiscoveredDevice(info, pr);
					}
				};

				// Only logs service responses; peer data is taken from the TXT listener.
				WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {
					@Override
					public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice wifiP2pDevice) {
						Logger.e("[Wifidirect] Service Available " + instanceName  + " " +  registrationType + " " + wifiP2pDevice.deviceName +  " " +wifiP2pDevice.deviceAddress );
					}
				};
				// Listeners are installed before handleDiscovery starts the request and discovery
				// steps.
				mManager.setDnsSdResponseListeners(mChannel, servListener, txtListener);
				handleDiscovery.resolve(null);
			}
		});



		addLocalServicePromise.onDone(new Promise.TriggerListener() {
			@Override
			public void onTrigger(Object result) {

				// Set as soon as the service is advertised, even though the discovery steps that
				// follow may still fail.
				mDiscoverable = true;
				if (findOtherServices) {
					handleFindOtherDevices.resolve(null);
				} else {
					handleDiscovery.resolve(null);
				}

			}
		});
		addLocalServicePromise.onFail(new Promise.TriggerListener() {
			@Override
			public void onTrigger(Object result) {
				Logger.e("[Wifidirect] Failed to add a service: " + result);
				pr.reject(null);
			}
		});

		clearLocalServicesPromise.onDone(new Promise.TriggerListener() {
			@Override
			public void onTrigger(Object result) {
				// Pulls the current mAdditionalServiceInformation on every cycle, so changes to it
				// are advertised at the next rescan.
				mRecord.put("serviceInformation", mAdditionalServiceInformation.toString());
				// instantiating new service info
				try {
					// newInstance throws IllegalArgumentException on invalid arguments; that case
					// rejects pr directly rather than going through addLocalServicePromise.
					mServiceInfo = WifiP2pDnsSdServiceInfo.newInstance(SERVICE_INSTANCE, SERVICE_REG_TYPE, mRecord);

					mManager.addLocalService(mChannel, mServiceInfo, new WifiP2pManager.ActionListener() {
						@Override
						public void onFailure(int reason) {
							addLocalServicePromise.reject(reason);
						}

						@Override
						public void onSuccess() {
							addLocalServicePromise.resolve(null);
						}
					});
				} catch (IllegalArgumentException e) {
					Logger.e("[Wifidirect] Error instantiating service Info: " + e.toString());
					pr.reject(null);
				}
			}
		});

		clearLocalServicesPromise.onFail(new Promise.TriggerListener() {
			@Override
			public void onTrigger(Object result) {
				Logger.e("[Wifidirect] Clear all services failed: " + result.toString());
				pr.reject(null);
			}
		});

		// clearing all current services just in case
		mManager.clearLocalServices(mChannel, new WifiP2pManager.ActionListener() {
			@Override
			public void onFailure(int i) {
				clearLocalServicesPromise.reject(i);
			}

			@Override
			public void onSuccess() {
				clearLocalServicesPromise.resolve(null);
			}
		});

		// Returned before any framework callback fires; callers attach their listeners to it
		// synchronously.
		return pr;
	}

	private Promise startUnregistration() {
		final Promise pr = new Promise();

		Logger.e("[Wifidirect] unregistering");

		// With no manager or no service ever registered there is nothing to remove, so the promise
		// still resolves and the teardown can finish.
		if (mManager != null && mServiceInfo != null) {
			mManager.removeLocalService(mChannel, mServiceInfo, new WifiP2pManager.ActionListener() {
				@Override public void onSuccess() {
					Logger.e("[Wifidirect] startUnregistration, Removed Local Service");
					pr.resolve(null);
				}
				@Override public void onFailure(int reason) {
					Logger.e("[Wifidirect] startUnregistration, Failed to remove a service: "+reason);
					pr.reject(null);
				}
			});
		} else {
			Logger.e("[Wifidirect] startUnregistration, Failed to unregister");
			pr.resolve(null);
		}

		return pr;
	}

	private Promise undiscoverService() {
		Logger.e("[Wifidirect] undiscoverService");

		final Promise pr = new Promise();

        // The WifiP2pManager callbacks below are delivered on the channel's looper, which is the
        // main looper set up at initialization, not on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.e("[Wifidirect] undiscoverService inside new thread");
                // With no service request, nothing was started; rejecting here leaves
                // mDiscoverable true, so the teardown can be retried.
                if (mManager != null && mServiceRequest != null) {

                    // clean up WiFiDirect
                    mManager.setDnsSdResponseListeners(mChannel, null, null);
                    mManager.clearServiceRequests(mChannel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onFailure(int reason) {
                            Logger.e("[Wifidirect] Service request failed to be removed: "+reason);
                            pr.reject(null);
                        }

                        @Override
                        public void onSuccess() {
                            Logger.e("[Wifidirect] Service request removed successfully");
							final Runnable stopPeerDiscoveryTimeout = new Runnable() {
								@Override
								public void run() {
									Logger.e("[Wifidirect] stopPeerDiscovery timeout passed");
									pr.resolve(null);
								}
							};
							// If stopPeerDiscovery never reports back, the teardown still
							// continues after 5000 ms; either callback removes this timeout first.
							mHandler.postDelayed(stopPeerDiscoveryTimeout, 5000); // max 5 seconds

                            mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
                                @Override
                                public void onSuccess() {
                                    Logger.e("[Wifidirect] Discovery stopped successfully");
									mHandler.removeCallbacks(stopPeerDiscoveryTimeout);
									pr.resolve(null);
                                }
                                @Override
                                public void onFailure(int reason) {
									mHandler.removeCallbacks(stopPeerDiscoveryTimeout);
									if (reason == WifiP2pManager.P2P_UNSUPPORTED) {
                                        Logger.e("P2P isn't supported on this device.");
                                    } else if (reason == WifiP2pManager.BUSY) {
                                        Logger.e("[Wifidirect] P2P busy");
                                    } else if (reason == WifiP2pManager.NO_SERVICE_REQUESTS) {
                                        Logger.e("[Wifidirect] No service requests");
                                    } else {
                                        Logger.e("[Wifidirect] internal error");
                                    }
                                    Logger.e("[Wifidirect] Discovered stop failed");
                                    pr.reject(null);
                                }
                            });
                        }
                    });

                } else {
                    Logger.e("[Wifidirect] Undiscover failed");
                    pr.reject(null);
                }
            }
        }).start();
		return pr;
	}

	@Override
	public Promise discover() {
		final Promise promise = new Promise();

		// Starts each discovery session with an empty map, so the first services found are always
		// reported as a change.
		mAvailableServices.clear();

		// actually discovering
		mServiceRequest = WifiP2pDnsSdServiceRequest.newInstance();
		// findOtherServices is true, so this path installs the DNS-SD listeners and reports found
		// services.
		final Promise startAndRegisterServiceDiscoveryPromise = this.startAndRegisterServiceDiscovery(true);
		startAndRegisterServiceDiscoveryPromise.onProgress(new Promise.TriggerListener() {
			@Override
			public void onTrigger(Object data) {
				promise.notifyProgress(data);
			}
		});
		startAndRegisterServiceDiscoveryPromise.onFail(new Promise.TriggerListener() {
			@Override
			public void onTrigger(Object reason) {
				Logger.e("[Wifidirect] discover failed");
				promise.reject(reason);
				// Runs the teardown after a failure; it returns at once if the local service was
				// never advertised.
				setUndiscoverable();
			}
		});

		peerListChangePromise = new Promise();
		peerListChangePromise.onProgress(new Promise.TriggerListener() {
			@Override
			public void onTrigger(Object peerList) {
				Logger.e("[Wifidirect] received peerList");
				// The receiver is expected to deliver a List of WifiP2pDevice as progress; any
				// other type fails at this cast.
				mAvailablePeers = (List<WifiP2pDevice>)peerList;
				// A null deviceInfo only prunes peers that have disappeared. Progress goes to the
				// first cycle's promise, which discover() forwards to its caller.
				handleDiscoveredDevice(null, startAndRegisterServiceDiscoveryPromise);
			}
		});

		/*
		 Indicates a change in the list of available peers.
		 Indicates that details of this device have changed.
		 Indicates that the connection state of the device has changed.
		 */
		mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

		mReceiver = WifiDirectBroadcastReceiverLite.getInstance(mManager, mChannel, peerListChangePromise);
		// Unregistered only in setUndiscoverable, so every discover() should be paired with a
		// teardown.
		mContext.registerReceiver(mReceiver, mIntentFilter);

		return promise;
	}

	@Override
	public Promise getDiscoveryStatus() {

		// Resolves immediately; the status reflects mDiscoverable at the moment of the call, even
		// in the middle of a teardown.
		final Promise pr = new Promise();

		JSONObject status = new JSONObject();
		try {
			status.put("discoverable", this.mDiscoverable);
		} catch (JSONException ignored) {}
		pr.resolve(status);

		return pr;
	}

	@Override
	public void internalDiscoveryMethodInitialize() {

		this.mManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
		if (mManager != null) {
			// The channel uses the main looper, so every ActionListener and DNS-SD callback in
			// this class runs on the main thread.
			this.mChannel = mManager.initialize(mContext, mContext.getMainLooper(), null);

			try {
				mDeviceDetails.put("make", Build.MANUFACTURER);
				mDeviceDetails.put("model", Build.MODEL);
			} catch (JSONException e) {
				Logger.e("[Wifidirect] Error adding device details");
			}

			// Written once here, so it is part of every TXT record registered afterward.
			mRecord.put("deviceDetails", mDeviceDetails.toString());
		} else {
			Logger.e("[Wifidirect] WiFiDirect not available");
		}
	}

	@Override
	public JSONObject isAvailable() {

		JSONObject ret = new JSONObject();
		// Both the manager and the channel are required; params and errors are always empty.
		boolean available = this.mManager != null && this.mChannel != null;
		JSONObject params = new JSONObject();
		JSONArray errors = new JSONArray();
		try {
			ret.put("discoveryMethod", mDiscoveryMethodName);
			ret.put("params", params);
			ret.put("available", available);
			ret.put("errors", errors);
		} catch (JSONException e) {
			// Not possible
			Logger.e("[Wifidirect] Exception: " + e.getClass().getSimpleName());
		}
		Logger.e("[Wifidirect] is available? "+ret.toString());

		return ret;
	}

	@Override
	public Promise refreshDiscovery() {
		final Promise pr = new Promise();

        //Removing the pending register-discover task from run loop to prevent multiple register-discover loops stuck
        mHandler.removeCallbacks(mStartAndRegisterDelay);

        // Reuses the existing mServiceRequest and does not look for other services, so only the
        // one-time success record is reported.
        final Promise startAndRegisterPromise = this.startAndRegisterServiceDiscovery(false);
        startAndRegisterPromise.onProgress(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object resultObject) {
                pr.notifyProgress(resultObject);
            }
        });
        startAndRegisterPromise.onFail(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object resultObject) {
            	Logger.e("[Wifidirect] setDiscoverable failed");
                pr.reject(resultObject);
				setUndiscoverable();
            }
        });

		return pr;
	}

    @Override
    public Promise setDiscoverable(JSONObject options) {
        final Promise pr = new Promise();

		if (options != null) {
			try {
				// The timeout is in milliseconds; a missing or non-integer value is logged and
				// leaves no timeout, and zero or a negative value also means none.
				int timeout = options.getInt("timeout");
				if (timeout > 0) {
					// This timer is cleared along with everything else on mHandler when
					// setUndiscoverable runs for any reason.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Logger.e("[WifiDirect] Timeout hit - stetting unDiscoverable");
							setUndiscoverable();
						}
					}, timeout);
				}
			} catch (JSONException e) {
				Logger.e("[WifiDirect] Error parsing timeout");
			}
		}

        mServiceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        // findOtherServices is false: the device advertises itself and keeps rescanning, but
        // installs no DNS-SD listeners.
        final Promise startAndRegisterServiceDiscoveryPromise = this.startAndRegisterServiceDiscovery(false);
        startAndRegisterServiceDiscoveryPromise.onProgress(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object resultObject) {
                pr.notifyProgress(resultObject);
            }
        });
        startAndRegisterServiceDiscoveryPromise.onFail(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object resultObject) {
            	Logger.e("[WifiDirect] setDiscoverable failed");
                setUndiscoverable();
                pr.reject(resultObject);
            }
        });
        return pr;
    }

	@Override
	public void setDiscoveryMethodName() {
		// This name is written into the status and availability JSON as "discoveryMethod".
		mDiscoveryMethodName = "wifidirect";
	}

	@Override
	public Promise setUndiscoverable() {

		final Promise pr = new Promise();

		Logger.e("[WifiDirect] setUndiscoverable started");

		// Resolves right away when nothing is advertised or a teardown is already running, so
		// callers can call this freely.
		if (!mDiscoverable || mSettingUndiscoverable) {
			Logger.e("[Wifidirect] already non discoverable setUndiscoverable return immediately");
			pr.resolve(null);
			return pr;
		}

		mSettingUndiscoverable = true;
		//Removing all pending tasks from run loop to prevent multiple register-discover loops stuck
		mHandler.removeCallbacksAndMessages(null);

		if (mReceiver != null) {
            try {
                // unregisterReceiver throws when the receiver isn't currently registered, for
                // example on a repeat teardown; that is logged and the teardown goes on.
                mContext.unregisterReceiver(mReceiver);
            } catch (Exception e)  {
                Logger.e("[WifiDirect] unregisterReceiver failed, " +
                        e.toString());
            }
		}

		// Stops discovery first and only then removes the advertised service; the flags are reset
		// whichever way the removal ends.
		final Promise undiscoverServicePromise = this.undiscoverService();
		undiscoverServicePromise.onDone(new Promise.TriggerListener() {
			@Override
			public void onTrigger(Object result) {
				Logger.e("[WifiDirect] undiscoverService done");
				final Promise startUnregistrationPromise = startUnregistration();
				startUnregistrationPromise.onDone(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object result) {
                        Logger.e("[WifiDirect] setUndiscoverable finished successfully");
                        mDiscoverable = false;
                        mSettingUndiscoverable = false;
                        pr.resolve(result);
                    }
                });
				startUnregistrationPromise.onFail(new Promise.TriggerListener() {
					@Override
					public void onTrigger(Object result) {
						Logger.e("[WifiDirect] startUnregistration finished with with error");
						mDiscoverable = false;
						mSettingUndiscoverable = false;
                        pr.reject(null);
					}
				});
			}
		});
        // On this path mDiscoverable stays true, so a later setUndiscoverable call runs the
        // teardown again.
        undiscoverServicePromise.onFail(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object reason) {
                Logger.e("[WifiDirect] setUndiscoverable failed");
                mSettingUndiscoverable = false;
                pr.reject(reason);
            }
        });

		return pr;
	}

	@Override
	public Promise undiscover() {
		// Same teardown as setUndiscoverable, with the same early return when nothing is
		// advertised.
		return setUndiscoverable();
	}
}
