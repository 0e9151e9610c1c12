/*
 * Drives Android Wi-Fi P2P (Wi-Fi Direct) through one shared instance, with results reported via
 * Promise objects by resolve, reject or emit. init obtains the WifiP2pManager and a channel bound
 * to the main looper, registers the broadcast receiver and DNS-SD listeners, and starts peer
 * discovery; most other methods dereference manager and channel, which stay null until init runs.
 * A device advertises itself with createService, which first clears its local services and then
 * adds a DNS-SD service. A client calls connectToPeer, whose background thread starts the service
 * discovery thread, waits for the named service to appear in the services map, connects with
 * push-button setup, waits for networkReady and then polls connection info until the group owner
 * address is known. The manager callbacks on the main thread and the polling threads communicate
 * only through the public fields, with the services map as the one structure guarded by a lock.
 */
package com.dortatix.framework.services.transfer.P2PWiFiDirect;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.frameworkhost.FrameworkHostService;

import app.res.ids.promise.Promise;
import app.common.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is implements WiFiDirect.
 * The main functions are: Start a service Find a service Connect to a remote service
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "MissingPermission"})
public class WiFiDirect {
    // Shared instance handed out by getInstance; it is assigned only there and never cleared in
    // this class.
    public static WiFiDirect mInstance = null;
    // Used for permission checks, system service lookup and receiver registration.
    public final Context context;
    // Maps each discovered DNS-SD instance name to the device address of its advertiser; a later
    // response with the same name overwrites the earlier address. The DNS-SD callback writes it
    // and the connectToPeer thread reads it, both while holding the map's own lock.
    public final HashMap<String, String> services = new HashMap<>();
    // Filled by initBroadcastReceiver and reused when the receiver is registered again on activity
    // resume.
    public final IntentFilter intentFilter = new IntentFilter();
    // Last peer list seen by peerListListener; replaced as a whole when a new list differs.
    public final List<WifiP2pDevice> peers = new ArrayList<>();
    public WiFiDirectBroadcastReceiver receiver;
    public WifiP2pManager manager;
    public WifiP2pManager.Channel channel;
    // Set through setNetworkReady; the connectToPeer thread waits for it before looking up the
    // group owner address.
    public boolean networkReady;
    // Instance name that connectToPeer is searching for; createService does not change it.
    public String serviceName = "";
    // Device address taken from the services map and used by connect(); empty until a service has
    // been found.
    public String peerAddress = "";
    // Filled by peerListListener when a listed peer has peerAddress.
    public String peerName = "";
    public boolean serviceFound = false;
    public boolean peerFound = false;
    // Set by connect() once the connect request is accepted; ends the connect retry loop in
    // connectToPeer.
    public boolean connected = false;
    // Role flags derived from the last connection info: both false unless a group is formed,
    // otherwise exactly one is true.
    public boolean isClient = false;
    public boolean isServer = false;
    // Resolved by setNetworkReady, and only when readiness becomes true.
    public Promise networkStateListener;
    // Switches the discovery loop from adding a service request to calling discoverServices; reset
    // by clearServiceRequests and at the start of each discovery thread.
    public boolean serviceRequested = false;
    // Stored by the first init call and resolved by every later setEnabled call.
    public Promise isEnabledPromise;
    // Guards init so the channel, receiver and listeners are set up once per instance.
    public boolean initialized = false;
    // Loop condition of the discovery thread; stopServiceDiscoveryThread clears it to end the
    // loop.
    public boolean discoverServicesKeepRunning = false;
    public boolean wifiDirectEnabled;
    public Thread discoverServicesThread;
    public Thread connectToPeerThread;
    // Raised to make a running connectToPeer thread leave its loops; reset to false just before a
    // new thread starts.
    public boolean killConnectToPeer;
    // Textual host address of the group owner; empty means not yet known, and the polling loops
    // keep asking while it is empty.
    public String groupOwnerAddress = "";
    // Receives progress events; replaced by connectToPeer and getWifiDirectDetails, and set to
    // null by clean.
    public Promise wifiDirectDetailsEmitter;
    // Kept so clean can unregister the same callbacks object from the Application.
    public Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    // Only stores the context; the manager, channel and receiver are created later by init.
    public WiFiDirect(Context context) {
        this.context = context;
    }

    /**
     * Creates a new instance of WiFiDirect if mInstance is null. Initialization of WiFiDirect only
     * starts in {@link WiFiDirect#init(Promise)}
     *
     * @param context Context of activity
     * @return New or old instance of WiFiDirect
     */
    public static WiFiDirect getInstance(Context context) {
        // The context of the first call is kept; contexts passed on later calls are ignored.
        if (mInstance == null) {
            mInstance = new WiFiDirect(context);
        }

        return mInstance;
    }

    /**
     * Make {@link WifiP2pManager.DnsSdServiceResponseListener} to listen to services
     */
    public void addServiceRequest(final Promise promise) {
        // Reset here so a fresh request starts from not-found.
        serviceFound = false;

        // Without permission the manager is not touched and the promise gets "fail".
        if (PermissionManager.hasWifiDirectPermission(context)) {
            WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();

            // A request built with no arguments matches all DNS-SD services; matches are delivered
            // to the listeners set in initBroadcastReceiver once discoverServices runs.
            manager.addServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    Logger.e("[WifiDirect] WifiP2pDnsSdServiceRequest Added a service request.");
                    if (wifiDirectDetailsEmitter != null) {
                        wifiDirectDetailsEmitter.emit("serviceRequested", true);
                    }
                    if (promise != null) {
                        // Both outcomes resolve with a string instead of rejecting, so callers
                        // must read the value to tell "success" from "fail".
                        promise.resolve("success");
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    // Command failed.  Check for P2P_UNSUPPORTED, ERROR, or BUSY
                    Logger.c("[WifiDirect] WifiP2pDnsSdServiceRequest Error adding service request, errorCode: " + errorCode);
                    if (wifiDirectDetailsEmitter != null) {
                        wifiDirectDetailsEmitter.emit("serviceRequested", false);
                    }
                    if (promise != null) {
                        promise.resolve("fail");
                    }
                }
            });
        } else {
            if (promise != null) {
                promise.resolve("fail");
            }
        }
    }

    /**
     * Iterate over permissions and log the unavailable ones
     */
    public void checkPermissionsStatus() {
        // Only checked and logged; nothing here asks the user for a permission.
        String[] permissions = new String[]{
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        for (String permission : permissions) {
            // A missing permission is only logged; the check never stops setup.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                Logger.e("[WifiDirect] (assertPermissions) Missing permission: " + permission);
            }
        }
    }

    /**
     * Void function, used to clean the whole WiFiDirect state
     */
    public void clean() {
        try {
            // Each teardown step has its own try block, so a failure in one still lets the next
            // run; unregisterReceiver throws when the receiver is not registered, for example
            // after onActivityPaused.
            manager.clearServiceRequests(channel, null);
        } catch (Exception e) {
            Logger.c("[WifiDirect] (clean) clearServiceRequests Exception: " + e);
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            Logger.c("[WifiDirect] (clean) unregisterReceiver Exception: " + e);
        }
        // Unregistered from the same Application the callbacks were registered on.
        if (activityLifecycleCallbacks != null) {
            // Unregistered from the host activity's Application, the same object
            // initBroadcastReceiver registered the callbacks on.
            FrameworkHostService.hostActivity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
            activityLifecycleCallbacks = null;
        }

        // Only the emitter is cleared; initialized, manager and channel keep their values.
        wifiDirectDetailsEmitter = null;
    }

    /**
     * Reset in the service requests
     *
     * @param promise Promise to indicate completion
     */
    public void clearServiceRequests(final Promise promise) {
        Logger.e("[WifiDirect] clearServiceRequests");

        // Resetting serviceRequested makes a running discovery loop add a new request on its next
        // pass.
        if (PermissionManager.hasWifiDirectPermission(context)) {
            serviceRequested = false;

            manager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    if (promise != null) {
                        promise.resolve("success");
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    if (promise != null) {
                        promise.resolve("fail");
                    }
                }
            });
        }
    }

    /**
     * Connects to the peer at {@code peerAddress} using push-button setup.
     */
    private void connect() {
        // Called once per second by the connectToPeer thread until a connect request succeeds.
        Logger.c("[WifiDirect] connecting");
        try {

            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = peerAddress;
            // Push-button WPS setup, so no PIN is exchanged.
            config.wps.setup = WpsInfo.PBC;
            // Group owner intent runs from 0 to 15; 4 is low, so this device leans toward becoming
            // the client.
            config.groupOwnerIntent = 4;

            if (PermissionManager.hasWifiDirectPermission(context)) {
                // onSuccess only means the framework accepted the request; the group may still be
                // forming when connected becomes true.
                manager.connect(channel, config, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        Logger.c("[WifiDirect] (connect) onSuccess");
                        if (wifiDirectDetailsEmitter != null) {
                            wifiDirectDetailsEmitter.emit("connect", "success");
                        }
                        connected = true;
                    }

                    @Override
                    public void onFailure(int reason) {
                        Logger.c("[WifiDirect] (connect) onFailure, reason: " + reason);
                        if (wifiDirectDetailsEmitter != null) {
                            wifiDirectDetailsEmitter.emit("connect", "fail");
                        }
                    }
                });
            } else {
                Logger.c("[WifiDirect] (connect) Missing relevant permission");
            }
        } catch (Exception e) {
            // The exception is logged rather than thrown, so the retry loop in connectToPeer keeps
            // calling connect().
            Logger.c("[WifiDirect] (connect) Exception: " + e);
        }
    }

    /**
     * Removes existing local services, then registers a local DNS-SD service with the given name
     *
     * @param promise Promise to indicate completion
     */
    public void createService(String serviceName, final Promise promise) {
        Logger.e("[WifiDirect] (createService)");

        // The parameter shadows the serviceName field, which this method leaves unchanged.
        final String tempServiceName = serviceName;
        final Map<String, String> txtMap = new HashMap<>();
        // Single TXT record entry published with the service.
        txtMap.put("service", "mceWirelessTransfer");
        Promise removeServicesPromise = new Promise();
        // Registration runs only after removeServices reports back, so an earlier local service is
        // cleared first; removeServices resolves on both success and failure, so registration is
        // attempted either way.
        removeServicesPromise.onDone(new Promise.TriggerListener() {

            @Override
            public void onTrigger(Object value) {
                Logger.e("[WifiDirect] (createService) Starting " + tempServiceName);
                // The instance name is what clients look up as a key in their services map, under
                // the "_ipp._tcp" registration type.
                WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(tempServiceName, "_ipp._tcp", txtMap);

                if (PermissionManager.hasWifiDirectPermission(context)) {
                    manager.addLocalService(channel, serviceInfo, new WifiP2pManager.ActionListener() {

                        @Override
                        public void onSuccess() {
                            Logger.c("[WifiDirect] (createService) Successfully added the local service.");
                            // Unlike most methods here, failure rejects the promise instead of
                            // resolving it.
                            promise.resolve(true);
                        }

                        @Override
                        public void onFailure(int error) {
                            Logger.c("[WifiDirect] (createService) Failed to create TransferLink, Error Code: " + error);
                            promise.reject(false);
                        }
                    });
                } else {
                    Logger.c("[WifiDirect] (createService) addLocalService missing permission");
                }
            }
        });

        // Started last, after the done listener above is attached.
        removeServices(removeServicesPromise);
    }

    /**
     * Creates a Wi-Fi P2P group with this device as group owner.
     *
     * @param promise Promise to indicate completion
     */
    public void createWifiGroup(final Promise promise) {
        if (PermissionManager.hasWifiDirectPermission(context)) {
            // createGroup makes this device group owner; the promise resolves true or false rather
            // than rejecting.
            manager.createGroup(channel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    Logger.e("[WifiDirect] (createWifiGroup) onSuccess");
                    promise.resolve(true);
                }

                @Override
                public void onFailure(int reason) {
                    promise.resolve(false);
                    Logger.e("[WifiDirect] (createWifiGroup) onFailure reason: " + reason);
                }
            });
        } else {
            Logger.c("[WifiDirect] (createWifiGroup) missing permission");
        }
    }

    /**
     * Disconnect from peer. Used when we want to connect to other peer, or we are done exchanging
     * data.
     *
     * @param promise Promise to indicate completion
     */
    public void disconnect(final Promise promise) {
        // Connection info is fetched first; requestConnectionInfo resolves it with the WifiP2pInfo
        // object.
        Promise removeGropProm = new Promise();
        removeGropProm.onDone(new Promise.TriggerListener() {

            @Override
            public void onTrigger(Object value) {
                // A non-null info leads to cancelConnect; a null info resolves true at once.
                if (value != null) {
                    if (manager != null) {
                        Logger.e("[WifiDirect] (disconnect)");
                        // Cancels an ongoing connect negotiation and resolves true or false with
                        // the result.
                        manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {

                            @Override
                            public void onSuccess() {
                                Logger.e("[WifiDirect] (disconnect) onSuccess");

                                if (promise != null) {
                                    promise.resolve(true);
                                }
                            }

                            @Override
                            public void onFailure(int reason) {
                                Logger.e("[WifiDirect] (disconnect) onFailure reason: " + reason);

                                if (promise != null) {
                                    promise.resolve(false);
                                }
                            }
                        });
                    }
                } else {
                    Logger.e("[WifiDirect] (disconnect) No Need");

                    if (promise != null) {
                        promise.resolve(true);
                    }
                }
            }
        });

        requestConnectionInfo(removeGropProm);
    }

    /**
     * Waits until the group owner address is known and emits it to the given emitter
     *
     * @param promise Emitter for the connection details
     */
    public void getWifiDirectDetails(final Promise promise) {
        // The emitter is stored before the thread starts, so DNS-SD and connect events also go to
        // it.
        wifiDirectDetailsEmitter = promise;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Cleared so the loop waits for fresh connection info instead of ending on a stale
                // address.
                groupOwnerAddress = "";
                isServer = false;
                isClient = false;

                // Each pass asks for connection info, whose main-thread callback fills
                // groupOwnerAddress; there is no timeout, and the loop ends only on an address or
                // an interrupted sleep.
                while (groupOwnerAddress.length() == 0) {
                    requestConnectionInfo(null);

                    if (!waitABit()) {
                        break;
                    }
                }
                if (wifiDirectDetailsEmitter != null) {
                    // After an interrupted sleep this emits an empty address.
                    wifiDirectDetailsEmitter.emit("startLinkServerOverWifiDirect", groupOwnerAddress);
                }
            }
        }).start();
    }

    /**
     * Initialization of WiFiDirect. Call this before using WiFiDirect library.
     *
     * @param promise Promise to indicate completion
     * @return Whether initialization succeeded
     */
    public boolean init(final Promise promise) {
        // A repeated call resolves the stored enabled state at once; the first call keeps the
        // promise for setEnabled to resolve later. Every path returns true.
        if (initialized) {
            if (promise != null) {
                promise.resolve(wifiDirectEnabled);
            }
        } else {
            isEnabledPromise = promise;
            manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
            // Binding the channel to the main looper makes every manager callback run on the main
            // thread, while the polling loops here run on their own threads.
            channel = manager.initialize(context, Looper.getMainLooper(), new WifiP2pManager.ChannelListener() {

                @Override
                public void onChannelDisconnected() {
                    Logger.e("[WifiDirect] onChannelDisconnected");
                }
            });
            initBroadcastReceiver();
            checkPermissionsStatus();
            // Set only after setup finishes, so an exception above leaves the instance
            // uninitialized.
            initialized = true;
        }

        return true;
    }

    public void initBroadcastReceiver() {
    	// Indicates a change in the Wi-Fi P2P status.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // Indicates a change in the list of available peers.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        // Indicates the state of Wi-Fi P2P connectivity has changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Indicates this device's details have changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // A non-system action name, also delivered to the same receiver.
        intentFilter.addAction("wifiP2pInfo");

        // The receiver gets both the manager and this instance so it can call back into it.
        receiver = new WiFiDirectBroadcastReceiver(manager, this);

        // First registration; the lifecycle callbacks below unregister on pause and register again
        // on resume.
        context.registerReceiver(receiver, intentFilter);


        // These callbacks fire for every activity in the Application, so any activity pausing or
        // resuming toggles the receiver.
        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityResumed(Activity arg0) {
                try {
                    context.registerReceiver(receiver, intentFilter);
                } catch (Exception e) {
                    // Registration failures are only logged so a lifecycle event never throws.
                    Logger.c("[WifiDirect] (onActivityResumed) unregisterReceiver Exception: " + e);
                }
            }

            @Override
            public void onActivityPaused(Activity arg0) {
                try {
                    context.unregisterReceiver(receiver);
                } catch (Exception e) {
                    Logger.c("[WifiDirect] (onActivityPaused) unregisterReceiver Exception: " + e);
                }
            }

            @Override
            public void onActivityCreated(Activity arg0, Bundle arg1) {
            }

            @Override
            public void onActivityDestroyed(Activity arg0) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {
            }

            @Override
            public void onActivityStarted(Activity arg0) {
            }

            @Override
            public void onActivityStopped(Activity arg0) {
            }
        };

        // clean unregisters these callbacks from the same Application.
        FrameworkHostService.hostActivity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        Logger.e("[WifiDirect] setDnsSdResponseListeners");
        // Service responses arrive only after a service request was added and discoverServices was
        // called.
        manager.setDnsSdResponseListeners(channel, new WifiP2pManager.DnsSdServiceResponseListener() {
            @Override
            public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice srcDevice) {
                Logger.e("[WifiDirect] (onDnsSdServiceAvailable) found service:" + instanceName);

                // Same lock the connectToPeer thread takes when it reads the map.
                synchronized (services) {
                    services.put(instanceName, srcDevice.deviceAddress);
                }

                if (wifiDirectDetailsEmitter != null) {
                    // The event carries the serviceName field, the name being searched for,
                    // whichever instance was found.
                    wifiDirectDetailsEmitter.emit("serviceFound", serviceName);
                }

                Logger.e("[WifiDirect] (onDnsSdServiceAvailable) searching for service:" + serviceName);
                Logger.e("[WifiDirect] (onDnsSdServiceAvailable) instanceName: " + instanceName + " srcDevice: " + srcDevice.deviceName
                        + " deviceAddress: " + srcDevice.deviceAddress);
            }
        }, new WifiP2pManager.DnsSdTxtRecordListener() {
            // TXT records are only logged; their contents are not stored.
            @Override
            public void onDnsSdTxtRecordAvailable(String fullDomainName, Map<String, String> txtRecordMap, WifiP2pDevice srcDevice) {
                Logger.e("[WifiDirect] (onDnsSdTxtRecordAvailable) fullDomainName: " + fullDomainName + " srcDevice: " + srcDevice.deviceName
                        + " deviceAddress: " + srcDevice.deviceAddress
                        + " txtRecordMap: " + txtRecordMap.toString());
            }
        });

        // Raw responses are only logged, decoded with the platform default charset.
        manager.setServiceResponseListener(channel, new WifiP2pManager.ServiceResponseListener() {
            @Override
            public void onServiceAvailable(int protocolType, byte[] responseData, WifiP2pDevice srcDevice) {
                Logger.e("[WifiDirect] (onServiceAvailable) protocolType:" + protocolType
                        + " responseData:" + new String(responseData)
                        + " srcDevice:" + srcDevice.deviceName
                        + " deviceAddress:" + srcDevice.deviceAddress);
            }
        });

        if (PermissionManager.hasWifiDirectPermission(context)) {
            // Starts peer discovery; the found peers are read later through requestPeers and
            // peerListListener.
            manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    Logger.e("[WifiDirect] discoverPeers onSuccess");
                }

                @Override
                public void onFailure(int reasonCode) {
                    Logger.c("[WifiDirect] discoverPeers onFailure, reason: " + reasonCode);
                }
            });
        } else {
            Logger.c("[WifiDirect] discoverPeers missing permission");
        }
    }

    /**
     * Indicate whether current device is group owner.
     *
     * @return Whether current device is group owner
     */
    public boolean isGroupOwner() {
        // Reflects the role from the last connection info callback; false until a formed group is
        // reported.
        return (isServer);
    }

    /**
     * Getter for initialized
     *
     * @return Whether WiFiDirect is initialized
     */
    public boolean isInitialized() {
        return (initialized);
    }

    /**
     * Indicate whether the client side is prepared for connection
     *
     * @return Whether client side is prepared for connection
     */
    public boolean isNetworkReady() {
        Logger.c("[WifiDirect] (isNetworkReady): " + networkReady);
        return (networkReady);
    }

    /**
     * Used when we want to connect to other peer, or we are done exchanging data. Used to remove
     * the WiFi group, if one exists.
     *
     * @param promise Promise to indicate completion
     */
    public void removeGroup(final Promise promise) {
        // The group's network name is fetched first; a group is removed only when that name is not
        // empty.
        Promise getGroupName = new Promise();
        getGroupName.onDone(new Promise.TriggerListener() {

            @Override
            public void onTrigger(Object value) {
                if (value instanceof String) {
                    String groupName = (String) value;

                    // An empty name is what requestGroupInfo resolves when there is no group, so
                    // nothing is removed and the promise resolves true.
                    if (groupName.length() > 0) {
                        if (manager != null) {
                            manager.removeGroup(channel, new WifiP2pManager.ActionListener() {

                                @Override
                                public void onSuccess() {
                                    Logger.e("[WifiDirect] (removeGroup) onSuccess");

                                    if (promise != null) {
                                        promise.resolve(true);
                                    }
                                }

                                @Override
                                public void onFailure(int reason) {
                                    Logger.e("[WifiDirect] (removeGroup) onFailure reason: " + reason);

                                    if (promise != null) {
                                        promise.resolve(false);
                                    }
                                }
                            });
                        }
                    } else {
                        Logger.e("[WifiDirect] (removeGroup) No Need");

                        if (promise != null) {
                            promise.resolve(true);
                        }
                    }
                }
            }
        });
        // Fires when requestGroupInfo rejects for a missing permission; the rejection is forwarded
        // with null.
        getGroupName.onFail(new Promise.TriggerListener() {

            @Override
            public void onTrigger(Object reason) {
                Logger.e("[WifiDirect] (removeGroup) Promise rejected, reason: " + reason);

                if (promise != null) {
                    promise.reject(null);
                }
            }
        });
        requestGroupInfo(getGroupName);
    }

    /**
     * Removes all local services registered by this device.
     *
     * @param promise Promise to indicate completion
     */
    public void removeServices(final Promise promise) {
        if (manager != null) {

            // Clears every local service this device registered; both outcomes resolve as strings,
            // so a chained step such as createService still runs.
            manager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    if (promise != null) {
                        promise.resolve("success");
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    if (promise != null) {
                        promise.resolve("fail");
                    }
                }
            });
        } else {
            if (promise != null) {
                promise.resolve("fail");
            }
        }
    }

    /**
     * Requests the current connection info, resolves the promise with it and updates the group
     * owner address and server/client role.
     *
     * @param promise Promise to indicate completion
     */
    public void requestConnectionInfo(final Promise promise) {
        // With a null manager nothing is requested and the promise is not resolved.
        if (manager != null) {
            manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {

                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    Logger.e("[WifiDirect] onConnectionInfoAvailable");

                    if (promise != null) {
                        // The promise is resolved before the fields below are updated.
                        promise.resolve(info);
                    }

                    // Roles are reset on every callback; groupOwnerAddress keeps its old value
                    // when info or its address is null.
                    isServer = false;
                    isClient = false;
                    if (info != null && info.groupOwnerAddress != null) {
                        // getHostAddress gives the address as dotted text, which ends the polling
                        // loops that wait on an empty string.
                        groupOwnerAddress = info.groupOwnerAddress.getHostAddress();

                        if (info.groupFormed) {
                            // Role is taken only when a group is formed; otherwise both flags stay
                            // false even if an address is known.
                            isServer = info.isGroupOwner;
                            isClient = !isServer;
                            Logger.e("[WifiDirect] onConnectionInfoAvailable:isServer: " + isServer + " isClient: " + isClient);
                        }
                    }
                }
            });
        }
    }

    /**
     * Requests the current group info and resolves the promise with the group's network name,
     * or an empty string if there is no group.
     *
     * @param promise Promise to indicate completion
     */
    public void requestGroupInfo(final Promise promise) {
        Logger.e("[WifiDirect] (requestGroupInfo)");
        if (PermissionManager.hasWifiDirectPermission(context)) {
            manager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {

                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    // A group with an owner and owner address resolves its network name; no group
                    // resolves "".
                    if (group != null) {
                        if (group.getOwner() != null) {
                            if (group.getOwner().deviceAddress != null) {
                                if (promise != null) {
                                    promise.resolve(group.getNetworkName());
                                }
                            }
                        }
                    } else {
                        Logger.e("[WifiDirect] onGroupInfoAvailable:group:null");

                        if (promise != null) {
                            promise.resolve("");
                        }
                    }
                }
            });
        } else {
            Logger.c("[WifiDirect] (requestGroupInfo) missing permission");
            // Rejects without a null check, so callers must pass a promise here.
            promise.reject("missingPermission");
        }
    }

    /**
     * {@code WifiP2pManager.PeerListListener} listen to P2P peers changed
     */
    public void requestPeers() {
        if (manager != null) {
            if (PermissionManager.hasWifiDirectPermission(context)) {
                // Results go to peerListListener.
                manager.requestPeers(channel, peerListListener);
            } else {
                Logger.c("[WifiDirect] (requestPeers) missing permission");
            }
            Logger.e("[WifiDirect] (requestPeers) P2P peers changed");
        }
    }

    /**
     * Sets device enabled/disabled
     *
     * @param isEnabled Whether the device is enabled
     */
    public void setEnabled(boolean isEnabled) {
        // Each call resolves the same stored promise again with the new value.
        wifiDirectEnabled = isEnabled;

        if (isEnabledPromise != null) {
            Logger.e("[WifiDirect] isEnabledPromise resolve:" + wifiDirectEnabled);
            isEnabledPromise.resolve(wifiDirectEnabled);
        }
    }

    /**
     * Set server/client ready for connection
     *
     * @param networkReady Whether the device is ready
     */
    public void setNetworkReady(boolean networkReady) {
        Logger.e("[WifiDirect] (setNetworkReady): " + networkReady);
        this.networkReady = networkReady;

        // false is only stored; the listener is resolved only when readiness becomes true.
        if (networkReady && networkStateListener != null) {
            Logger.e("[WifiDirect] (setNetworkReady) networkStateListener resolving");
            networkStateListener.resolve(null);
        }
    }

    /**
     * Register a observer for network ready state
     *
     * @param promise Promise to indicate completion
     */
    public void setNetworkStateListener(Promise promise) {
        networkStateListener = promise;
    }

    /**
     * Scans for service periodically, used by client in order to connect to server.
     */
    public void startDiscoverServiceThread() {
        // A new thread starts when none exists or the run flag is down; after
        // stopServiceDiscoveryThread the field is null, so the next call starts fresh.
        if ((discoverServicesThread == null) || (!discoverServicesKeepRunning)) {
            Logger.e("[WifiDirect] startDiscoverServiceThread");
            discoverServicesThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Reset so the first pass adds a service request before any
                        // discoverServices call.
                        serviceRequested = false;
                        // Only passes without permission use up retries: five such passes, two
                        // seconds apart, end the loop after about ten seconds. With permission it
                        // runs until the flag is cleared.
                        int retry = 5;
                        while (discoverServicesKeepRunning && (retry > 0)) {
                            if (PermissionManager.hasWifiDirectPermission(context)) {
                                // Once a request is in place, every two-second pass starts
                                // discoverServices again.
                                if (serviceRequested) {
                                    manager.discoverServices(channel, new WifiP2pManager.ActionListener() {

                                        @Override
                                        public void onSuccess() {
                                            Logger.e("[WifiDirect] (startDiscoverServiceThread) onSuccess");
                                        }

                                        @Override
                                        public void onFailure(int code) {
                                            Logger.c("[WifiDirect] (startDiscoverServiceThread) onFailure, reason: " + code);
                                        }
                                    });
                                } else {
                                    // Until the done listener fires, each pass adds another
                                    // request.
                                    Promise addServicePromise = new Promise();

                                    addServicePromise.onDone(new Promise.TriggerListener() {

                                        @Override
                                        public void onTrigger(Object value) {
                                            serviceRequested = true;
                                        }
                                    });

                                    // Add a service request
                                    addServiceRequest(addServicePromise);
                                }

                            } else {
                                retry--;
                                Logger.c("[WifiDirect] (startDiscoverServiceThread) missing permission, remaining attempts: " + retry);
                            }
                            // An interrupt during this sleep throws and ends the loop through the
                            // catch below.
                            Thread.sleep(2000);
                        }
                        Logger.c("[WifiDirect] (startDiscoverServiceThread) loop finished!");
                    } catch (Exception e) {
                        Logger.c("[WifiDirect] (startDiscoverServiceThread) Exception: " + e);
                    }
                }
            });

            // The flag is raised before start so the loop condition holds on its first check.
            discoverServicesKeepRunning = true;
            discoverServicesThread.start();
        } else {
            Logger.e("[WifiDirect] startDiscoverServiceThread already running");
        }
    }

    /**
     * Stops the scan thread
     */
    public void stopServiceDiscoveryThread() {
        Logger.e("[WifiDirect] (stopServiceDiscoveryThread)");

        if (discoverServicesThread != null) {
            if (discoverServicesKeepRunning) {
                // Clearing the flag first lets the loop exit at its next check; join then waits
                // out at most the current two-second sleep.
                discoverServicesKeepRunning = false;
                if (discoverServicesThread.isAlive()) {
                    try {
                        discoverServicesThread.join();
                    } catch (Exception e) {
                        Logger.c("[WifiDirect] (stopServiceDiscoveryThread) failed to join discoverServicesThread, Exception: " + e);
                    }
                }
            }
        }

        // Always cleared, so the next startDiscoverServiceThread creates a new thread.
        discoverServicesThread = null;
    }

    /**
     * Sleep for 1000 milliseconds
     *
     * @return Whether sleep ended without interruption
     */
    public boolean waitABit() {
        // Returns false only when the sleep is interrupted; callers treat false as a reason to
        // leave their loop.
        try {
            Thread.sleep(1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This callback executes when peer list of WiFiDirect state changing
     */
    public final WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {

        @Override
        public void onPeersAvailable(WifiP2pDeviceList peerList) {
            Logger.e("[WifiDirect] onPeersAvailable");
            Collection<WifiP2pDevice> refreshedPeers = peerList.getDeviceList();
            // An unchanged list is skipped; a changed one replaces peers and rescans it for
            // peerAddress.
            if (!refreshedPeers.equals(peers)) {
                peers.clear();
                peers.addAll(refreshedPeers);

                for (WifiP2pDevice device : peers) {
                    Logger.e("[WifiDirect] (onPeersAvailable) device found: " + device.deviceName + ":" + device.primaryDeviceType + ":" + device.secondaryDeviceType);
                    // Only the peer whose address matches the one chosen by connectToPeer fills
                    // peerName and peerFound.
                    if (peerAddress.equals(device.deviceAddress)) {
                        peerName = device.deviceName;
                        peerFound = true;
                    }
                }
            }
        }
    };

    /**
     * Waits for the named service to be discovered, connects to its peer and, once the network
     * is ready, emits the group owner address through the emitter.
     *
     * @param promise Emitter for the connection progress
     * @param serviceName Name of service to look for
     */
    public void connectToPeer(final String serviceName, final Promise promise) {
        Logger.e("[WifiDirect] (connectToPeer)");

        // A previous thread is told to stop, and the caller polls once per second until it has
        // ended.
        if (connectToPeerThread != null) {
            Logger.e("[WifiDirect] (connectToPeer) connectToPeerThread exist signaling kill");
            killConnectToPeer = true;

            while (connectToPeerThread.isAlive()) {
                Logger.e("[WifiDirect] (connectToPeer) connectToPeerThread still  alive");

                waitABit();
            }
            Logger.e("[WifiDirect] (connectToPeer) connectToPeerThread is dead");

        }
        // Discovery starts before the emitter and serviceName are replaced.
        startDiscoverServiceThread();
        wifiDirectDetailsEmitter = promise;
        this.serviceName = serviceName;

        connectToPeerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // One start time serves every phase, so the timeouts are measured from the
                // thread's start: a service found after 18 s leaves about 2 s for the connect and
                // network-ready phases, which check against 20000 ms.
                long startTime = System.currentTimeMillis();
                // All per-attempt state is reset at thread start so results from an earlier
                // attempt are not reused.
                serviceFound = false;
                peerFound = false;
                peerAddress = "";
                peerName = "";
                groupOwnerAddress = "";
                connected = false;
                isServer = false;
                isClient = false;

                Logger.e("[WifiDirect] (connectToPeer) waiting for service");

                // Polls the services map once per second for the requested name.
                while ((!serviceFound) && (!killConnectToPeer)) {
                    synchronized (services) {
                        serviceFound = services.containsKey(serviceName);
                    }

                    if (waitABit()) {
                        // After 25 s without the service the emitter is rejected with "timeout"
                        // and the wait ends.
                        if ((System.currentTimeMillis() - startTime) > 25000) {
                            Logger.c("[WifiDirect] (connectToPeer) time out");

                            if (wifiDirectDetailsEmitter != null) {
                                wifiDirectDetailsEmitter.reject("timeout");
                            }

                            break;
                        }
                    } else {
                        break;
                    }
                }

                // Discovery stops whether or not the service was found; this blocks up to one
                // discovery sleep.
                stopServiceDiscoveryThread();

                // One extra second before connecting.
                waitABit();

                if (serviceFound) {
                    if (wifiDirectDetailsEmitter != null) {
                        wifiDirectDetailsEmitter.emit("serviceFound", serviceName);
                    }

                    synchronized (services) {
                        // The address comes from the map and is what connect() uses.
                        peerAddress = services.get(serviceName);
                        serviceFound = true;
                    }

                    if (wifiDirectDetailsEmitter != null) {
                        // peerName may still be empty if no peer list has reported this address
                        // yet.
                        wifiDirectDetailsEmitter.emit("peerFound", peerName + ":" + peerAddress);
                    }
                    Logger.e("[WifiDirect] (connectToPeer) waiting for connect");

                    // Retries connect() each second until its onSuccess sets connected or the 20 s
                    // budget runs out.
                    while ((!connected) && (!killConnectToPeer)) {
                        connect();

                        if (waitABit()) {
                            if ((System.currentTimeMillis() - startTime) > 20000) {
                                Logger.c("[WifiDirect]  (connectToPeer) time out E");

                                if (wifiDirectDetailsEmitter != null) {
                                    wifiDirectDetailsEmitter.reject("timeout");
                                }

                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    Logger.e("[WifiDirect] (connectToPeer) waiting for networkReady");

                    // Waits for setNetworkReady(true), within the same 20 s budget.
                    while ((!networkReady)) {

                        if (waitABit()) {
                            if ((System.currentTimeMillis() - startTime) > 20000) {
                                Logger.c("[WifiDirect] (connectToPeer) time out E");

                                if (wifiDirectDetailsEmitter != null) {
                                    wifiDirectDetailsEmitter.reject("timeout");
                                }

                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    // The group owner address is looked up only when both the connect and
                    // readiness steps succeeded.
                    if ((connected) && (networkReady)) {

                        // Polls connection info once per second until the main-thread callback
                        // fills the address.
                        while ((groupOwnerAddress.length() == 0) && (!killConnectToPeer)) {
                            requestConnectionInfo(null);
                            if (!waitABit()) {
                                break;
                            }
                        }
                        Logger.e("[WifiDirect] (connectToPeer) got connect groupOwnerAddress :" + groupOwnerAddress);

                        // A thread asked to stop does not emit, so a newer attempt's emitter gets
                        // no stale address.
                        if ((wifiDirectDetailsEmitter != null) && (!killConnectToPeer)) {
                            Logger.e("[WifiDirect] (connectToPeer) calling startLinkServerOverWifiDirect :" + groupOwnerAddress);

                            wifiDirectDetailsEmitter.emit("startLinkServerOverWifiDirect", groupOwnerAddress);
                        }
                    }
                }
            }
        });

        // Reset only after the old thread has ended and before the new one starts, so the new
        // thread is not stopped at once.
        killConnectToPeer = false;
        connectToPeerThread.start();
    }
}
