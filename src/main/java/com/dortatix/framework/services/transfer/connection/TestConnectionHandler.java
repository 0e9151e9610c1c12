/*
 * Checks that two devices can reach each other over the local network. The target side publishes
 * its Wi-Fi address, a random port and fresh keys through the promise, then listens on a PULL
 * socket in a background thread. The source side parses those details, connects a PUSH socket and
 * sends a random UUID string. Both sides tear down through the shared close helpers.
 */
package com.dortatix.framework.services.transfer.connection;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Looper;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.connectivity.Connectivity;
import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityInfo;
import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferLinkDetails;

import e.j.k.a;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.UUID;

import k.c.c_2;
import k.c.d_2;
import k.c.e_2;

import org.json.JSONObject;

public class TestConnectionHandler {
	public static TestConnectionHandler	mTestConnectionHandler;
	public static Context 					mContext;
	public final int DEFAULT_PORT_NUMBER = 6000;
	public final int DEFAULT_RECEIVE_TIMEOUT = 5000;
	public final int TARGET_LISTENING_ATTEMPTS = 3;
	public final int CLOSE_SOURCE_SOCKET_DELAY = 15000;

	public TestConnectionHandler(Context context) {
		mContext = context.getApplicationContext();
	}

	public static TestConnectionHandler getInstance(Context context) {
		if (mTestConnectionHandler == null) {
			mTestConnectionHandler = new TestConnectionHandler(context);
		}

		return mTestConnectionHandler;
	}

	/**
	 * Posts a task to the main looper that runs after delayInMilli ms. The task closes the socket
	 * first, then calls s() on the context only while u() returns false, and logs any failure
	 * instead of throwing it.
	 */
	private void closeSocketDelayed(final c_2 context, final d_2.d_3 socket, int delayInMilli) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (socket != null) {
						socket.close();
					}

					if (context != null && !context.u()) {
						context.s();
					}
				} catch (Exception e) {
					a.c("[TestConnectionHandler] (closeSocketDelayed) Failed to close socket, Exception: " + e);
				}
			}
		}, delayInMilli);
	}

	/**
	 * Takes the same steps as closeSocketDelayed but runs them at once. A null socket or context
	 * is skipped, so this can be called after a failed creation.
	 */
	private void closeSocketSafe(c_2 context, d_2.d_3 socket) {
		try {
			if (socket != null) {
				socket.close();
			}

			if (context != null && !context.u()) {
				context.s();
			}
		} catch (Exception e) {
			a.c("[TestConnectionHandler] (closeSocketSafe) Failed to close socket, Exception: " + e);
		}
	}

	private d_2.d_3 createSocket(c_2 context, e_2 encKeys, TransferLinkDetails linkDetails, boolean isPull) {
		d_2.d_3 socket;

		if (isPull) {
			socket = context.k(k.c.a.PULL);
		} else {
			socket = context.k(k.c.a.PUSH);
		}

		String connectionLink = String.format("tcp://%s:%s", linkDetails.address, linkDetails.port);

		if (isPull) {
			socket.j0(true);
			socket.R(encKeys.a.getBytes(StandardCharsets.UTF_8));
			socket.Z(encKeys.b.getBytes(StandardCharsets.UTF_8));
			socket.k0(DEFAULT_RECEIVE_TIMEOUT);
			socket.k(connectionLink);
		} else {
			socket.R(encKeys.a.getBytes(StandardCharsets.UTF_8));
			socket.Z(encKeys.b.getBytes(StandardCharsets.UTF_8));
			socket.l0(50, linkDetails.serverPublicKey.getBytes(StandardCharsets.UTF_8));
			socket.s(connectionLink);
		}

		return socket;
	}
	
	// Target
	public e.j.h.g.c_2 testConnectionAsTarget() {
		e.j.h.g.c_2			promise = new e.j.h.g.c_2();
		c_2[]	connectionHolder = {new c_2()};
		d_2.d_3 socketHolder[] = {null};
		
		Connectivity wifiModule = (Connectivity)ServiceManager.getService("connectivity");
		
		if (wifiModule != null) {
			// Without Wi-Fi there is no local address to publish, so null is passed to promise.i
			// and the method returns early. If the connectivity service is missing, all work is
			// skipped and the new promise is returned untouched.
			if (!(Boolean)wifiModule.getWifiState().n()) {
				a.c("[TestConnectionHandler] (testConnectionAsTarget) Wifi disabled");
				promise.i(null);
				return promise;
			}
			
			WifiInfo wifiInfo = ConnectivityInfo.getWifiInfo(mContext);
			
			try {
				String ipAddress = "";
				// getIpAddress packs the address low byte first, so writing it little-endian
				// restores dotted order. For example, 0x0501A8C0 gives the bytes C0 A8 01 05,
				// which is 192.168.1.5.
				ipAddress = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(wifiInfo.getIpAddress()).array()).getHostAddress();
				
				String ssid = wifiInfo.getSSID();
				// The port falls in the range 6000 to 6999.
				int port = DEFAULT_PORT_NUMBER + new Random().nextInt(1000);
				
				e_2 encKeys = Transfer.internalGenerateEncKeys();
				
				TransferLinkDetails serverLinkDetails = new TransferLinkDetails(Transfer.LinkConnectionType.LAN, ipAddress, port, ssid, null, null, encKeys.a);
				
				
				JSONObject msg = serverLinkDetails.toJSONObject();
				
				Handler handler = new Handler(Looper.getMainLooper());
				final e.j.h.g.c_2 finalPromise = promise;
				
				// One second later, on the main looper, an e_2 runnable built from the promise,
				// the key linkDetails and the JSON details runs. The listening thread below starts
				// at once.
				handler.postDelayed(new e.j.h.g.e_2(
                    finalPromise,
                    "linkDetails",
                    msg
                ), 1000);
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Create server socket
							socketHolder[0] = createSocket(connectionHolder[0], encKeys, serverLinkDetails, true);
							
							
							// Read msg from socket
							String    msgRecv = null;
							int       attempts = TARGET_LISTENING_ATTEMPTS;
							byte data[];
							
							// attempts counts down from 3 and the loop runs while it is at least
							// 0, so E(0) is called up to four times before the thread gives up.
							while (msgRecv == null && attempts >= 0) {
								data = socketHolder[0].E(0);
								
								if (null != data) {
									msgRecv = new String(data);
								}
								
								attempts--;
								
							}
							
							// An exception inside the thread is logged and the promise is
							// rejected with null.
							if (msgRecv == null || msgRecv.isEmpty()) {
								a.c("[TestConnectionHandler] (testConnectionAsTarget) didn't received response");
								promise.i(null);
							} else {
								promise.k(msgRecv);
							}
						} catch (Exception e) {
							a.c("[TestConnectionHandler] (testConnectionAsTarget) Failed to get response from socket, Exception: " + e);
							promise.i(null);
						} finally {
							// Runs on every path, so the pull socket and its context are handed to
							// closeSocketSafe whether or not a message arrived.
							closeSocketSafe(connectionHolder[0], socketHolder[0]);
						}
					}
				}).start();
			} catch (Exception e) {
				a.c("[TestConnectionHandler] (testConnectionAsTarget) Failed to test connection, Exception: " + e);
				closeSocketSafe(connectionHolder[0], socketHolder[0]);
				promise.i(null);
			}
		}
		
		return promise;
	}
	
	public e.j.h.g.c_2 testConnectionAsSource(JSONObject linkDetailsObj) {
		TransferLinkDetails transferLinkDetails = null;
		try {
			transferLinkDetails = new TransferLinkDetails(linkDetailsObj);
		} catch (Exception ex) {
			a.c("[TestConnectionHandler] (testConnectionAsSource) Failed to get transferLinkDetails: " + ex);
			// Link details that cannot be parsed end the call early with a promise built by
			// j("missingParams"), and no socket is created.
			return e.j.h.g.c_2.j("missingParams");
		}

		e.j.h.g.c_2        promise = new e.j.h.g.c_2();
		c_2     context = new c_2();
		d_2.d_3 socket = null;
		
		try {
			socket = createSocket(context, Transfer.internalGenerateEncKeys(), transferLinkDetails, false);
			String msg = UUID.randomUUID().toString();
			
			if (socket.H(msg.getBytes(StandardCharsets.UTF_8)) == false) {
				a.c("[TestConnectionHandler] (testConnectionAsSource) message wasn't sent");
				promise.i(null);
			} else {
				// On success, the same UUID string that was sent is handed to promise.k.
				promise.k(msg);
			}
		} catch (Exception e) {
			promise.i(null);
			a.c("[TestConnectionHandler] (testConnectionAsSource) Failed to get ipAddress: " + e);
		} finally {
			// Closing is deferred by 15000 ms on the main looper and is scheduled even when
			// creation failed, because the helper skips a null socket.
			closeSocketDelayed(context,  socket, CLOSE_SOURCE_SOCKET_DELAY);
		}
		
		return promise;
	}
}
