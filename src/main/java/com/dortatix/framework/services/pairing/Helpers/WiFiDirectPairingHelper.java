/*
 * Pairs two Android devices over Wi-Fi Direct and reports progress through Promise objects.
 * initialize obtains the WifiP2pManager, its channel and a WiFiDirectBroadcastReceiver that is
 * handed this helper. registerListener makes the device listen and publishes its P2P address
 * through the discovery service. connect makes the device discoverable, waits for the receiver to
 * find the target peer, then requests a group. Once the framework reports a formed group,
 * onConnectionInfoAvailable picks a role: the group owner accepts a handshake String on TCP port
 * 9999, and the other side sends it, retrying each second. setContext and initialize must run
 * before connect or registerListener, because both read mContext and mReceiver.
 */
package com.dortatix.framework.services.pairing.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.discovery.Discovery;
import com.dortatix.framework.services.pairing.WiFiDirectBroadcastReceiver;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiFiDirectPairingHelper implements PairingHelper, WifiP2pManager.ConnectionInfoListener {
    /**
     * Returned by getHelperName and reported as "name" in getStatus.
     */
    public final String helperName = "wifiDirect";
    public Context mContext;
    public WiFiDirectBroadcastReceiver mReceiver;
    public WifiP2pManager mManager;
    public WifiP2pManager.Channel mChannel;
    /**
     * IP addresses of peers whose handshake the group owner accepted, without the leading slash;
     * disconnect clears it.
     */
    public ArrayList<String> connectedDevices = new ArrayList();
    /**
     * Becomes true only after a handshake completes on either side. disconnect and the disconnect
     * receiver reset it, and the source retry loop reads it to decide whether to try again.
     */
    public boolean mConnected = false;
    /**
     * Filled by initialize with four P2P actions and reused every time mReceiver is registered.
     */
    public final IntentFilter mIntentFilter = new IntentFilter();
    /**
     * The group owner's IP as text, set in onConnectionInfoAvailable. The source dials it, and
     * getStatus reports it as "ip".
     */
    public String mTargetAddress;
    public String mServiceName;
    /**
     * Lower bound of the group-owner intent range; connect uses only MAX_GROUP_OWNER_INTENT.
     */
    public static final int MIN_GROUP_OWNER_INTENT = 0;
    public static final int MAX_GROUP_OWNER_INTENT = 15;
    /**
     * Element 0 is overwritten on each listen-address event, so a repeated address replaces the
     * published entry instead of adding another.
     */
    public JSONArray mServiceConnectionDetails = new JSONArray();
    /**
     * Created by registerListener; the source role emits "connected" and "disconnected" on it, and
     * these are forwarded to the listener's promise.
     */
    public Promise mConnectionListenPromise = null;
    /**
     * Created when the framework accepts a connect request; the target role emits "connected" and
     * "disconnected" on it, and these are forwarded to connect's promise.
     */
    public Promise mConnectionConnectPromise = null;
    /**
     * Result of discovery.setDiscoverable in connect; onConnectionInfoAvailable signals "stop" on
     * it once a group forms.
     */
    public Promise mDiscoverablePromise = null;
    public Socket mClientSocket = null;
    /**
     * Published by handleConnectedTarget so disconnect can close it, which unblocks a pending
     * accept.
     */
    public ServerSocket mServerSocket = null;
    /**
     * Runs on the main looper and holds the 10-second connect timeout.
     * removeCallbacksAndMessages(null) drops every pending runnable on it.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One-shot receiver created by listenForDisconnection; it unregisters itself after reporting.
     */
    public BroadcastReceiver mDisconnectReciver;

    @Override
    public String getHelperName() {
        return this.helperName;
    }

    @Override
    public Promise getStatus() {
        Promise retVal = new Promise();
        JSONObject data = new JSONObject();
        JSONObject retData = new JSONObject();
        JSONArray connectedDevicesJSON = new JSONArray();
        for (String ip : connectedDevices) {
            connectedDevicesJSON.put(ip);
        }

        try {
            // org.json's put with a null value removes the key, so "ip" is simply absent before
            // any group has formed.
            data.put("ip", (String)mTargetAddress);
            data.put("connectedDevices", (JSONArray)connectedDevicesJSON);
            retData.put("name", (String)getHelperName());
            retData.put("connected", (boolean)mConnected);
            if (mConnected)
            {
                retData.put("data", (JSONObject)data);
            }
        } catch (JSONException e) {
            // After a JSON error the promise still resolves with whatever keys were already put.
            Logger.e(MessageFormatter.appendError(e, MessageFormatter.builder("[WifiDirectPairingHelper] getStatus JSON parse error")));
        }

        retVal.resolve(retData);
        return retVal;
    }

    @Override
    public void setContext(Context context) {
        this.mContext = context;
    }

    @Override
    public void setServiceName(String serviceName) {
        this.mServiceName = serviceName;
    }

    @Override
    public Promise initialize() {
        // These strings are the values of the WifiP2pManager state, peers, connection and
        // this-device broadcast action constants.
        this.mIntentFilter.addAction("android.net.wifi.p2p.STATE_CHANGED");
        this.mIntentFilter.addAction("android.net.wifi.p2p.PEERS_CHANGED");
        this.mIntentFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
        this.mIntentFilter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");

        // On devices without Wi-Fi Direct, mManager stays null and no receiver is created. Later
        // connect and registerListener calls reject when it is absent.
        this.mManager = (WifiP2pManager)this.mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        if (this.mManager != null) {
            // A null ChannelListener means the helper gets no callback if the framework drops the
            // channel.
            this.mChannel = this.mManager.initialize(this.mContext, this.mContext.getMainLooper(), null);
            this.mReceiver = new WiFiDirectBroadcastReceiver(this.mManager, this.mChannel, this);
        } else {
            Logger.e("[WifiDirectPairingHelper] WiFiDirect not available");
        }

        // Resolves even when Wi-Fi Direct is missing; that case only shows later, as a rejection
        // from connect or registerListener.
        return Promise.resolved(null);

    }

    /**
     * Tears down in three chained stages: cancelConnect, then removeGroup, then deleting
     * persistent groups through reflection. Each stage moves on after both success and failure, so
     * the chain continues past framework errors. The listeners are attached before cancelConnect
     * is called, so every stage is waiting before the first callback can arrive.
     */
    private Promise cancelPendingConnection() {
        final Promise pr = new Promise();
        final Promise removePromise = new Promise();

                        removePromise.onDone(new Promise.TriggerListener() {
                            @Override
                            public void onTrigger(Object obj) {
                                Method removePersistenGroup = null;
                                try {

                                    // If the method lookup or any invoke throws, the catch below
                                    // logs and resolves pr, so callers chained on onDone still
                                    // run.
                                    removePersistenGroup = WifiP2pManager.class.getMethod("deletePersistentGroup", WifiP2pManager.Channel.class, Integer.TYPE, WifiP2pManager.ActionListener.class);

                                    // Tries ids 0 to 31, which is 32 calls. The boxed copy lets
                                    // each anonymous listener know which id it belongs to.
                                    for (int i = 0; i <= 31; i++) {
                                        final Integer finalId = i;
                                        removePersistenGroup.invoke(mManager, mChannel, i, new WifiP2pManager.ActionListener() {

                                            @Override
                                            public void onFailure(int reason) {
                                                Logger.e("[WifiDirectPairingHelper] Persistent Group failed to be removed");


                                                // The returned promise resolves on the callback for
                                                // id 31, whether it succeeded or failed; callbacks
                                                // for earlier ids only log.
                                                if (finalId == 31) {
                                                    pr.resolve(null);
                                                }
                                            }

                                            @Override
                                            public void onSuccess() {
                                                if (finalId == 31) {
                                                    Logger.e("[WifiDirectPairingHelper] Persistent Groups removed successfully");
                                                    pr.resolve(null);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    Logger.e(MessageFormatter.appendError(e, MessageFormatter.builder("[WifiDirectPairingHelper] Exception: ")));
                                    pr.resolve(null);
                                }
                            }
                        });

        final Promise cancelPromise = new Promise();
        cancelPromise.onDone(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object obj) {
                Logger.e("[WifiDirectPairingHelper] cancelPendingConnection, calling removeGroup");
                // Runs only after cancelConnect reports back. Its outcome resolves removePromise,
                // which starts the persistent-group deletion.
                mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onFailure(int reason) {
                        Logger.e("[WifiDirectPairingHelper] cancelPendingConnection, P2P Group failed to be removed");
                        removePromise.resolve(null);
                    }

                    @Override
                    public void onSuccess() {
                        Logger.e("[WifiDirectPairingHelper] cancelPendingConnection, P2P Group removed successfully");
                        removePromise.resolve(null);
                    }
                });

            }
        });

        mManager.cancelConnect(this.mChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onFailure(int reason) {
                Logger.e("[WifiDirectPairingHelper] Pairing cancel failed");
                cancelPromise.resolve(null);
            }

            @Override
            public void onSuccess() {
                Logger.e("[WifiDirectPairingHelper] Pairing canceled successfully");
                cancelPromise.resolve(null);
            }
        });

        return pr;
    }

    @Override
    public Promise connect(final JSONObject connectionDetails) {

        Logger.e("[WifiDirectPairingHelper] connect");

        final Promise pr = new Promise();

        new Thread(new Runnable() {
            @Override
            public void run()
            {
            }
        }).start();


        String deviceAddress = null;

        try {

            // A missing or non-string "deviceAddress" rejects at once, before any receiver or
            // discovery state changes.
            deviceAddress = connectionDetails.getString("deviceAddress");
        }
        catch (Exception jex) {

            Logger.e(MessageFormatter.appendError(jex, MessageFormatter.builder("[WifiDirectPairingHelper] Exception getting connection info: ")));
            pr.reject(null);
            return pr;
        }


        WiFiDirectBroadcastReceiver recv = mReceiver;
        // A null receiver means initialize found no Wi-Fi Direct service.
        if (recv == null) {
            pr.reject(null);
            return pr;
        }

        final String deviceAddressF = deviceAddress;

        Promise mConnectionAvailablePromise = new Promise();

        // Hands the promise to the receiver, which emits on it. Each emit runs the listener below
        // and makes a fresh connect attempt.
        recv.mConnectionAvailablePromise = mConnectionAvailablePromise;

        mConnectionAvailablePromise.onEvent(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object obj) {

                // Drops any timeout left by an earlier attempt, so only one 10-second timer is
                // pending.
                mHandler.removeCallbacksAndMessages(null);
                // stop scanning for target peer
                mReceiver.setSearchForTargetPeerStatus(false);

                final WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = deviceAddressF;
                config.wps.setup = 0; // WPS_INFO_PBC -connect to service with push button
                // 15 is the top of the 0 to 15 range and asks the framework to make this device
                // the group owner.
                config.groupOwnerIntent = MAX_GROUP_OWNER_INTENT;

                Logger.e("[WifiDirectPairingHelper] calling mManager.connect");

                mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        Logger.e("[WifiDirectPairingHelper] Connecting to service...");

                        // A new promise per accepted request. Its events are passed through to the
                        // caller, and its fail or done settles the caller's promise after
                        // cancelling the timeout.
                        mConnectionConnectPromise = new Promise();
                        mConnectionConnectPromise.onEvent(new Promise.TriggerListener() {
                            @Override
                            public void onTrigger(Object obj) {
                                Logger.e("[WifiDirectPairingHelper] mConnectionConnectPromise event");
                                pr.emit(obj);
                            }

                        });

                        mConnectionConnectPromise.onFail(new Promise.TriggerListener() {
                            @Override
                            public void onTrigger(Object obj) {
                                Logger.e("[WifiDirectPairingHelper] mConnectionConnectPromise onFail");

                                mHandler.removeCallbacksAndMessages(null);

                                pr.reject(obj);
                            }

                        });

                        mConnectionConnectPromise.onDone(new Promise.TriggerListener() {
                            @Override
                            public void onTrigger(Object obj) {
                                Logger.e("[WifiDirectPairingHelper] mConnectionConnectPromise onDone");

                                mHandler.removeCallbacksAndMessages(null);

                                pr.resolve(obj);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int reason) {
                        Logger.e(MessageFormatter.concatInt("[WifiDirectPairingHelper] Failed connecting to service: ", reason));

                        // Stops the receiver from requesting connection info after the framework
                        // refuses the connect request.
                        mReceiver.setRequestConnectionInfoStatus(false);

                        pr.reject(reason);
                    }
                });

                // If no group forms within 10000 ms, the timer disconnects and then re-arms the
                // receiver for the same peer. onConnectionInfoAvailable clears this timer when a
                // group does form, so attempts repeat until one succeeds.
                Logger.e("[WifiDirectPairingHelper] mConnectionAvailablePromise setting 10000msec timeout");

                // handle timeout of connection to this service
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Logger.e("[WifiDirectPairingHelper] mConnectionAvailablePromise 10000msec timeout passed, disconnecting...");

                        Promise dis = disconnect();
                        dis.onDone(new Promise.TriggerListener() {
                            @Override
                            public void onTrigger(Object obj) {

                                Logger.e("[WifiDirectPairingHelper] mConnectionAvailablePromise disconnection finished");

                                // register receiver again to restart searching for the target peer
                                mReceiver.setTargetPeer(deviceAddressF);
                                mReceiver.setSearchForTargetPeerStatus(true);
                                mReceiver.setRequestPeersStatus(true);
                                mReceiver.setRequestConnectionInfoStatus(true);
                                // Registration is needed again because disconnect unregistered the
                                // receiver.
                                mContext.registerReceiver(mReceiver, mIntentFilter);
                            }
                        });
                    }
                }, 10000);
            }
        });

                // Runs in the same call, before any peer is found. Without a discovery service
                // nothing here registers the receiver, so the peer search does not start.
                Discovery discovery = (Discovery)ServiceManager.getService("discovery");
                if (discovery != null) {
                    try {
                        JSONArray discoverableDetails = new JSONArray();
                        JSONObject connDetail = new JSONObject();
                        connDetail.put("method", "wifidirect");
                        // The discovery service is asked to advertise with method "wifidirect"
                        // only.
                        discoverableDetails.put((JSONObject)connDetail);



                        mDiscoverablePromise = discovery.setDiscoverable(discoverableDetails);
                        mDiscoverablePromise.onEvent(new Promise.TriggerListener() {
                            @Override
                            public void onTrigger(Object obj) {
                                Logger.e("[WifiDirectPairingHelper] setDiscoverable was initiated");
                                // Clears any pending connect, the current group and saved
                                // persistent groups before the search starts. The receiver is
                                // registered only after that teardown reports done.
                                Promise dis = cancelPendingConnection();
                                dis.onDone(new Promise.TriggerListener() {
                                    @Override
                                    public void onTrigger(Object obj) {
                                        Logger.e("[WifiDirectPairingHelper] cancelPendingConnection was done");
                                        mReceiver.setTargetPeer(deviceAddressF);
                                        mReceiver.setSearchForTargetPeerStatus(true);
                                        mReceiver.setRequestPeersStatus(true);
                                        mReceiver.setRequestConnectionInfoStatus(true);
                                        mContext.registerReceiver(mReceiver, mIntentFilter);
                                    }
                                });
                            }
                        });

                        mDiscoverablePromise.onFail(new Promise.TriggerListener() {
                            @Override
                            public void onTrigger(Object obj) {
                                Logger.e("[WifiDirectPairingHelper] Error setting discoverable");
                                // A failed discoverable request rejects the caller's connect
                                // promise.
                                pr.reject(null);
                            }
                        });
                    } catch (Exception ex) {
                        Logger.e(MessageFormatter.appendError(ex, MessageFormatter.builder("[WifiDirectPairingHelper] Error setting discoverable: ")));
                        pr.reject(null);
                    }
                }


            // Callers end the attempt by signalling {"name":"stop"}; the promise then settles with
            // disconnect's result. Other names are ignored, and a signal without "name" is only
            // logged.
            pr.onSignal(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object obj) {
                    JSONObject event = (JSONObject) obj;

                    try {
                        if (event.getString("name").equals("stop"))
                        {
                            Logger.e("[WifiDirectPairingHelper] disconnect notification arrived");

                            Promise p = disconnect();
                            p.onDone(new Promise.TriggerListener() {
                                @Override
                                public void onTrigger(Object obj) {
                                    pr.resolve(obj);
                                }
                            });
                            p.onFail(new Promise.TriggerListener() {
                                @Override
                                public void onTrigger(Object obj) {
                                    pr.reject(obj);
                                }
                            });
                        }
                    }
                    catch (JSONException je) {
                        Logger.e(MessageFormatter.appendError(je, MessageFormatter.builder("[WifiDirectPairingHelper] Exception (connect on stop notify): ")));
                    }

                }
            });
        return pr;
    }

    @Override
    public Promise disconnect() {

        Logger.e("[WifiDirectPairingHelper] Disconnect");

        final Promise pr = new Promise();

        try {
            // Android throws IllegalArgumentException for a receiver that is not registered.
            // Catching it lets disconnect be called more than once.
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Logger.e(MessageFormatter.appendError(e, MessageFormatter.builder("[WifiDirectPairingHelper] disconnect, Error unregistering receiver: ")));
        }

        ServerSocket serverSocket = mServerSocket;
        // The field is cleared before closing, so a second disconnect does not close the socket
        // again. Closing it makes a blocked accept throw, and handleConnectedTarget then rejects.
        mServerSocket = null;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Logger.e(MessageFormatter.appendError(e, MessageFormatter.builder("[WifiDirectPairingHelper] disconnect, Error closing server socket: ")));
            }
        }

        Promise dis = cancelPendingConnection();
        dis.onDone(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object obj) {
                mConnected = false;
                connectedDevices.clear();
                pr.resolve(null);
            }
        });
        return pr;
    }

    @Override
    public Promise registerListener(final JSONObject connectionDetails) {

        Logger.e("[WifiDirectPairingHelper] registerListener");
        final Promise pr = new Promise();

        new Thread(new Runnable() {
            @Override
            public void run() {

                WiFiDirectBroadcastReceiver recv = mReceiver;
                if (recv == null) {
                    pr.reject(null);
                    return;
                }

                Promise listenAddressPromise = new Promise();
                // The receiver emits this device's listen address on this promise. The listener is
                // attached before the receiver flags are set and the receiver is registered, so
                // the first address is not missed.
                recv.mListenAddressPromise = listenAddressPromise;

                listenAddressPromise.onEvent(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(final Object address) {
                        Discovery discovery = (Discovery) ServiceManager.getService("discovery");
                        if (discovery != null) {
                            try {
                                JSONObject connDetail = new JSONObject();
                                connDetail.put("type", "wifiDirect");
                                connDetail.put("deviceAddress", address);
                                // Publishes {"type":"wifiDirect","deviceAddress":address} under
                                // mServiceName. Address-change tracking is then turned off, so the
                                // first address reported is the one kept.
                                mServiceConnectionDetails.put(0, (JSONObject) connDetail);
                                discovery.registerAdditionalServiceInfo(mServiceName, mServiceConnectionDetails);

                                mReceiver.setListenAddressChangeStatus(false);
                            } catch (Exception ex) {
                                Logger.e(MessageFormatter.appendError(ex, MessageFormatter.builder("[WifiDirectPairingHelper] Exception adding service connection details: ")));
                            }
                        }
                    }
                });

                // These flags set what the receiver does on each broadcast once it is registered
                // below.
                mReceiver.setRequestConnectionInfoStatus(true);
                mReceiver.setListenAddressChangeStatus(true);
                mReceiver.setRequestPeersStatus(true);
                mContext.registerReceiver(mReceiver, mIntentFilter);

                Promise connectionPromise = new Promise();
                // When this device ends up as the source, it reports its handshake result on this
                // promise.
                mConnectionListenPromise = connectionPromise;
                mConnectionListenPromise.onEvent(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object obj) {
                        Logger.e("[WifiDirectPairingHelper] Connected event triggered");
                        pr.emit(obj);
                    }
                });

                pr.onSignal(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object obj) {
                        JSONObject event = (JSONObject) obj;

                        try {
                            if (event.getString("name").equals("stop"))
                            {
                                Logger.e("[WifiDirectPairingHelper] stop listening notification arrived");

                                try {
                                    // The flags are cleared before unregistering, so a broadcast
                                    // already being handled does not start new requests.
                                    mReceiver.setRequestConnectionInfoStatus(false);
                                    mReceiver.setListenAddressChangeStatus(false);
                                    mReceiver.setRequestPeersStatus(false);

                                    mContext.unregisterReceiver(mReceiver);
                                } catch (Exception ex) {
                                    Logger.e("[WifiDirectPairingHelper] Error unregistering receiver: " + ex.toString());
                                }

                                Discovery discovery = (Discovery)ServiceManager.getService("discovery");
                                if (discovery != null) {
                                    // Withdraws the connection details published by the address
                                    // listener.
                                    discovery.unregisterAdditionalServiceInfo(mServiceName);
                                }

                                // After teardown the caller receives a "disconnectedSuccessfully"
                                // event, then pr settles with the disconnect's result.
                                Promise dis = disconnect();
                                dis.onDone(new Promise.TriggerListener() {
                                    @Override
                                    public void onTrigger(Object obj) {

                                        JSONObject event = new JSONObject();
                                        try {
                                            event.put("name", "disconnectedSuccessfully");
                                        } catch (JSONException ex) {
                                            Logger.e("[WifiDirectPairingHelper] Error building disconnected event");
                                        }

                                        pr.emit(event);
                                        pr.resolve(obj);
                                    }
                                });

                            }
                        }
                        catch (JSONException je) {
                            Logger.e(MessageFormatter.appendError(je, MessageFormatter.builder("[WifiDirectPairingHelper] Exception (listen on stop notify): ")));
                        }

                    }
                });
            }
        }).start();
        return pr;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {

        Logger.e("[WifiDirectPairingHelper] Pairing info available");

        new Thread(new Runnable() {
            @Override
            public void run()
            {
               }
        }).start();


        // An info without a formed group is ignored, so the connect timeout keeps running.
        if (info == null || !info.groupFormed) {
            Logger.e("[WifiDirectPairingHelper] Group not formed");
            return;
        }

        Logger.e("[WifiDirectPairingHelper] Group formed");

        // connect succeeded - cancel all remaining actions
        mHandler.removeCallbacksAndMessages(null);

        try {

            mReceiver.setRequestConnectionInfoStatus(false);
            mReceiver.setRequestPeersStatus(false);
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception ex) {
            Logger.e(MessageFormatter.appendError(ex, MessageFormatter.builder("[WifiDirectPairingHelper] Error unregistering receiver: ")));
        }

        Discovery discovery = (Discovery)ServiceManager.getService("discovery");
        // Discoverability is signalled to stop only if connect started it while this helper was
        // alive.
        if (discovery != null && mDiscoverablePromise != null) {
            try {

                Logger.e("[WifiDirectPairingHelper] Discoverable Promise exists - stop notify fired");

                JSONObject stopInfo = new JSONObject();
                stopInfo.put("name", "stop");
                mDiscoverablePromise.signal(stopInfo);
            } catch (Exception ex) {
                Logger.e(MessageFormatter.appendError(ex, MessageFormatter.builder("[WifiDirectPairingHelper] Error setting undiscoverable: ")));
            }
        }

        mTargetAddress = info.groupOwnerAddress.getHostAddress();
        mTargetAddress = mTargetAddress.replaceFirst("/", "");

        if (info.isGroupOwner) {
            Logger.e("[WifiDirectPairingHelper] This is the target device");
            handleConnectedTarget();
            listenForDisconnection(true);
        } else {
            Logger.e("[WifiDirectPairingHelper] Source device connect event");
            handleConnectedSource();
            listenForDisconnection(false);
        }
    }

    /* Handle connection when you are the target (group owner) device - wait for the source's handshake and record its address */
    private Promise handleConnectedTarget() {
        Logger.e("[WifiDirectPairingHelper] start");

        final Promise pr = new Promise();

        // Stays false until the handshake is read, so the disconnect receiver ignores drops that
        // happen before that.
        mConnected = false;

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                ServerSocket sSocket = null;
                ObjectInputStream objectInputStream = null;
                InputStream is = null;
                Socket client = null;

                try {
                    Logger.e("[WifiDirectPairingHelper] handleConnectedTarget - creating server sockets");
                    // The port must match the one handleConnectedSource dials.
                    sSocket = new ServerSocket(9999);
                    mServerSocket = sSocket;
                    sSocket.setReuseAddress(true);
                    // Accepts only one client; the server socket is closed after that client's
                    // handshake.
                    client = sSocket.accept();


                    is = client.getInputStream();

                    // the handshake is a plain String, so no class descriptors are expected on this stream
                    objectInputStream = new ObjectInputStream(is) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in handshake");
                        }

                        @Override
                        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                            throw new InvalidClassException("Unexpected proxy class in handshake");
                        }
                    };

                    Object obj = objectInputStream.readObject();
                    // Any other object, including a different String, rejects the promise; the
                    // finally block then closes the sockets and streams.
                    if (obj.getClass().equals(String.class) && ((String) obj).equals("BROFIST")) {
                        Logger.e("[WifiDirectPairingHelper] got client ip Address: " + client.getInetAddress());
                        connectedDevices.add(client.getInetAddress().toString().replaceFirst("/", ""));
                    } else {
                        Logger.e("[WifiDirectPairingHelper] handleConnectedTarget no address received");
                        pr.reject(null);
                        return;
                    }

                    // Each local is nulled after an explicit close, so the finally block does not
                    // close it a second time.
                    client.close();
                    client = null;

                    sSocket.close();
                    sSocket = null;

                    is.close();
                    is = null;

                    objectInputStream.close();
                    objectInputStream = null;

                    mConnected = true;
                    JSONObject connectedEvent = new JSONObject();
                    try {
                        connectedEvent.put("name", "connected");
                    } catch (JSONException ex) {
                        Logger.e("[WifiDirectPairingHelper] Error building connected event json: " + ex.toString());
                    }

                    // The target role reports through the promise created by connect.
                    mConnectionConnectPromise.emit(connectedEvent);


                    pr.resolve(null);
                } catch (Exception ex) {
                    Logger.e("[WifiDirectPairingHelper] handleConnectedTarget socket openning error: " + ex.toString());
                    pr.reject(null);
                }
                finally {
                    if (client != null) {
                        try {
                            client.close();
                        }
                        catch (Exception ex) {
                            Logger.e(MessageFormatter.concat("[WifiDirectPairingHelper] failed to close client : ", ex));
                        }
                    }
                    if (sSocket != null) {
                        try {
                            sSocket.close();
                        }
                        catch (Exception ex) {
                            Logger.e(MessageFormatter.concat("[WifiDirectPairingHelper] failed to close serverSocket : ", ex));
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (Exception ex) {
                            Logger.e(MessageFormatter.concat("[WifiDirectPairingHelper] failed to close inputStream : ", ex));
                        }
                    }
                    if (objectInputStream != null) {
                        try {
                            objectInputStream.close();
                        }
                        catch (Exception ex) {
                            Logger.e(MessageFormatter.concat("[WifiDirectPairingHelper] failed to close objectInputStream : ", ex));
                        }
                    }
                }
            }
        }).start();

        return pr;
    }

    /* Handle connection when you are the source device - send the handshake to the target, retrying until it succeeds */
    private Promise handleConnectedSource() {

        Logger.e("[handleConnectedSource] start");

        mConnected = false;

        final Promise pr = new Promise();

        final Promise tryConnection = new Promise();
        tryConnection.onEvent(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object obj) {

                // a failed attempt emits on tryConnection again, which starts a new attempt
                final Runnable socketConnection = new Runnable() {
                    @Override
                    public void run()
                    {
                        Socket client = null;
                        try {
                            Logger.e("[handleConnectedSource] - creating client sockets");
                            client = new Socket();
                            client.setReuseAddress(true);
                            // Dials the group owner's address on the handshake port with a 10000
                            // ms connect timeout.
                            client.connect(new InetSocketAddress(mTargetAddress, 9999), 10000);
                            OutputStream stream = client.getOutputStream();
                            ObjectOutputStream oos = new ObjectOutputStream(stream);
                            // This value must equal the String the target compares against.
                            oos.writeObject(new String("BROFIST"));
                            oos.close();
                            stream.close();
                            client.close();

                            mConnected = true;
                            JSONObject connectedEvent = new JSONObject();
                            try {
                                connectedEvent.put("name", "connected");
                            } catch (JSONException ex) {
                                Logger.e("[WifiDirectPairingHelper] Error building connected event json: " + ex.toString());
                            }
                            // The source role reports through the promise created by
                            // registerListener.
                            mConnectionListenPromise.emit(connectedEvent);
                        }
                        catch (Exception ex)
                        {
                            Logger.e(MessageFormatter.appendError(ex, MessageFormatter.builder("[WifiDirectPairingHelper] handleConnectedSource socket openning error: ")));
                            try {

                                client.close();
                                // Emitting again starts a fresh attempt on a new thread, a second
                                // later. There is no limit on retries, so attempts continue until
                                // one sends the handshake or close() throws. If the Socket
                                // constructor itself threw, client is null, close() throws here,
                                // and retrying stops.
                                if (!mConnected) {
                                    Thread.sleep(1000);
                                    tryConnection.emit(null);
                                }
                            }
                            catch (Exception exc) {
                                Logger.e(MessageFormatter.appendError(exc, MessageFormatter.builder("[WifiDirectPairingHelper] error cleaning socket: ")));
                            }
                        }
                    }
                };

                // Each attempt runs on its own thread, so the blocking connect and the one-second
                // sleep stay off the thread that emitted.
                new Thread(socketConnection).start();
            }
        });
        // Starts the first attempt at once.
        tryConnection.emit(null);
        return pr;
    }

    /**
     * Registers a one-shot receiver for P2P connection changes. The first loss of connection after
     * a handshake emits "disconnected" on the promise for this device's role, then unregisters the
     * receiver.
     */
    private void listenForDisconnection(final boolean isTarget) {
        mDisconnectReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // Only broadcasts reporting no connection are acted on; connected states are
                // ignored.
                if (!networkInfo.isConnected()) {

                    JSONObject event = new JSONObject();
                    try {
                        // The guard makes only the first loss after a handshake emit. If no
                        // handshake completed, nothing is emitted and the receiver stays
                        // registered.
                        if (mConnected) {
                            mConnected = false;
                            event.put("name", "disconnected");
                            Logger.e("[WiFIDirectPairingHelper] event fired: " + event);
                            // the target reports on the connect promise, the source on the listen promise
                            if (isTarget) {
                                mConnectionConnectPromise.emit(event);
                            }
                            else {
                                mConnectionListenPromise.emit(event);
                            }

                            mContext.unregisterReceiver(mDisconnectReciver);
                            mDisconnectReciver = null;
                        }
                    } catch (JSONException e) {
                        Logger.e(MessageFormatter.appendError(e, MessageFormatter.builder("[WiFiDirectPairingHelper] listenForDisconnection - Exception: ")));
                    }
                }
            }
        };

        // A separate filter carrying only the connection-change action, so mIntentFilter and
        // mReceiver are left untouched.
        IntentFilter mIntentFilterDisconnect = new IntentFilter();
        mIntentFilterDisconnect.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
        mContext.registerReceiver(mDisconnectReciver, mIntentFilterDisconnect);

    }

}
