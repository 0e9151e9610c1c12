/*
 * Runs device discovery as a service. At startup it builds each method listed in the
 * DiscoveryMethods enum by reflection, and each method registers itself back into
 * mDiscoveryMethodsMap through registerDiscoveryMethod. Requests wired in setServiceMethodsMap
 * look methods up in that map by name. setDiscoverable and discover send a JSON array of
 * {"method","params"} entries through operateDiscoveryMethods, which feeds every method's results
 * into one promise, then wrap its events and turn a {"name":"stop"} notification into the matching
 * stop action. Other services can attach extra information to every registered method, which
 * refreshes methods that are currently discoverable.
 */
package com.dortatix.framework.services.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.configuration.Configuration;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;
import app.res.ids.promise.Promise;
import app.res.ids.promise.Promise.TriggerListener;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Discovery extends Service implements IDiscoveryMethodRegisterHandler{
	/**
	 * Keyed by the name each method passes to registerDiscoveryMethod, and filled during
	 * initialization. It is read by the request handlers, the service-info calls and, from inside
	 * a promise listener, by getSupportedDiscoveryMethods.
	 */
	public ConcurrentHashMap<String, DiscoveryMethod> mDiscoveryMethodsMap = new ConcurrentHashMap<String, DiscoveryMethod>();
	/**
	 * Every constant here names a class that initializeDiscoveryMethods loads, so adding one needs
	 * a class at the matching package path.
	 */
	public final DiscoveryMethods[] discoveryMethods = DiscoveryMethods.values();
	
	/**
	 * Action codes for operateDiscoveryMethods that choose which DiscoveryMethod call to make and
	 * which of its results to forward; any other value reaches the default branch and attaches
	 * nothing.
	 */
	public class MethodAction {
		public static final short DISCOVERY_METHOD_SET_DISCOVERABLE = 1;
		public static final short DISCOVERY_METHOD_SET_UNDISCOVERABLE = 2;
		public static final short DISCOVERY_METHOD_DISCOVER = 3;
		public static final short DISCOVERY_METHOD_UNDISCOVER = 4;
	}
	
	/**
	 * Returns the first non-loopback IPv4 address in the Wi-Fi Direct subnet found on an interface
	 * whose name contains "p2p". It returns an empty string when there is none or when enumeration
	 * throws, and getServiceManifest takes that empty string as its cue to fall back to the
	 * regular Wi-Fi address.
	 */
	public static String getWifiDirectIpAddress() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.getName().contains("p2p"))
					continue;

				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress().toUpperCase(); 	
						// IPv6 addresses fail this check and are skipped, so only dotted quads
						// reach the subnet test.
						if (isIPv4Address(sAddr)) {
							// Wi-Fi Direct groups use the 192.168.49.x subnet
							if (sAddr.contains("192.168.49.")) {
								return sAddr;
							}
						}
						
					}
				}
			}
		} catch (Exception ex) {
			
			 Logger.error(MessageFormatter.format(ex, MessageFormatter.newBuilder("[Discovery] getWifiDirectIpAddress error")));
		}

        Logger.error("[Discovery] getWifiDirectIpAddress returning empty value");
        return "";
	}
	
	/**
	 * Loads each enum constant's class, gives it the service Context and then calls initialize,
	 * which registers it into mDiscoveryMethodsMap through this object. setContext comes first so
	 * the method already holds its Context when internalDiscoveryMethodInitialize runs. A failure
	 * for one method is logged and the loop goes on to the next.
	 */
	private void initializeDiscoveryMethods() {
		for (DiscoveryMethods discoveryMethod : discoveryMethods) {
			// Each discovery method class lives in a subpackage named after it
			String discoveryMethodName = "com.dortatix.framework.services.discovery.discoverymethods." + 
										 discoveryMethod.name().toLowerCase() + "." + 
										 discoveryMethod.name();
			
			try {
				// For Wifidirect the name is
				// com.dortatix.framework.services.discovery.discoverymethods.wifidirect.Wifidirect,
				// and the class needs a public no-argument constructor.
				DiscoveryMethod discoveryMethodClass = 
									 (DiscoveryMethod)Class
									 .forName(discoveryMethodName)
									 .getConstructor()
									 .newInstance();
				
				discoveryMethodClass.setContext(mContext);
				discoveryMethodClass.initialize(this);
				
				 Logger.error("[Discovery] Discovery Method initialized: " + discoveryMethod.name());
			} catch (Exception ex) {
				 Logger.error(MessageFormatter.join(ex, new StringBuilder().append("[Discovery] Exception (initializing ").append(discoveryMethodName).append("): ")));
			}
		}
	}
	
	public static boolean isIPv4Address(String s) {
		Pattern pattern = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
		Matcher matcher = pattern.matcher(s);
		return matcher.matches();
	}
	
	/**
	 * Builds one promise that every entry in the array feeds. Each entry names a method and
	 * optional params, and the chosen action's results are forwarded into that promise. Entries
	 * whose method is not registered are skipped without a log, and an entry that throws is logged
	 * while the loop continues. The promise is returned at once and settles only through the
	 * forwarded listeners.
	 */
	private Promise operateDiscoveryMethods(final short action, JSONArray discoveryMethodsArray) {
		 Logger.error(MessageFormatter.concat("[Discovery] Iterating discovery methods for action ", action));
		
		final Promise promise = new Promise();
		
		for (int i = 0; i < discoveryMethodsArray.length(); i++) {
			try {
				JSONObject discoveryMethodAction = discoveryMethodsArray.getJSONObject(i);
				JSONObject methodParams = null;
				// The name is lowercased before lookup, so "Wifidirect" and "wifidirect" reach the
				// same entry; only names registered in lower case can match. A missing "method"
				// key throws and drops this entry.
				String methodName = discoveryMethodAction.getString("method").toLowerCase();
				
				// Params are optional. When they are absent or not an object, methodParams stays
				// null, and setDiscoverable receives that null.
				try {methodParams = discoveryMethodAction.getJSONObject("params");} catch (JSONException ex) {}
				
				if (mDiscoveryMethodsMap.containsKey(methodName)) {
					DiscoveryMethod  discoveryMethod = mDiscoveryMethodsMap.get(methodName);
					
					Promise discoveryPromise = null;
					
					switch (action) {
						case MethodAction.DISCOVERY_METHOD_SET_DISCOVERABLE:
							// Only this action passes params. Results are forwarded as events, so
							// an advertising method can report progress without ending the
							// caller's promise.
							discoveryPromise = discoveryMethod.setDiscoverable(methodParams);
							
							discoveryPromise.onEvent(new TriggerListener() {
								
								@Override
								public void onTrigger(Object status) {
									promise.emitEvent(status);
								}
							});
							
							discoveryPromise.addFailureListener(new TriggerListener() {
								
								@Override
								public void onTrigger(Object error) {
									promise.reject(error);
								}
							});
							
							break;
						case MethodAction.DISCOVERY_METHOD_SET_UNDISCOVERABLE:
							// Done and failure listeners forward to resolve and reject, so stop
							// results end the caller's promise.
							discoveryPromise = discoveryMethod.setUndiscoverable();
							
							discoveryPromise.addResolveListener(new TriggerListener() {
								
								@Override
								public void onTrigger(Object status) {
									promise.resolve(status);
								}
							});
							
							discoveryPromise.addFailureListener(new TriggerListener() {
								
								@Override
								public void onTrigger(Object error) {
									promise.reject(error);
								}
							});
							
							break;
						case MethodAction.DISCOVERY_METHOD_DISCOVER:
							// Discovery results arrive as events and are forwarded the same way;
							// in this branch only a failure ends the combined promise.
							discoveryPromise = discoveryMethod.discover();
							
							discoveryPromise.onEvent(new TriggerListener() {
								
								@Override
								public void onTrigger(Object status) {
									promise.emitEvent(status);
								}
							});
							
							discoveryPromise.addFailureListener(new TriggerListener() {
								
								@Override
								public void onTrigger(Object error) {
									promise.reject(error);
								}
							});
							
							break;
						case MethodAction.DISCOVERY_METHOD_UNDISCOVER:
							discoveryPromise = discoveryMethod.undiscover();
							
							discoveryPromise.addResolveListener(new TriggerListener() {
								
								@Override
								public void onTrigger(Object status) {
									promise.resolve(status);
								}
							});
							
							discoveryPromise.addFailureListener(new TriggerListener() {
								
								@Override
								public void onTrigger(Object error) {
									promise.reject(error);
								}
							});
							
							break;
						default:
							break;
					}
				}
			} catch (Exception ex) {
				 Logger.error(MessageFormatter.join(ex, MessageFormatter.newBuilder("[Discovery] Exception (setting discoverable method): ")));
			}
		}
		
		return promise;
	}
	
	public Promise getServiceManifest() {
		final Promise promise = new Promise();
		
		 Logger.error("[Discovery] getServiceManifest");
		
		ConcurrentHashMap<String, Service> serviceMap = ServiceManager.getServiceMap();
		String ipAddress = getWifiDirectIpAddress();
		
		if (ipAddress.equals("")) { 
			WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			// Formatter.formatIpAddress turns the int address from the Wi-Fi connection info into
			// a dotted IPv4 string.
			ipAddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
		}
		
		JSONArray serviceAPIList = new JSONArray();
		JSONObject webSocketObject = new JSONObject();
		
		JSONObject manifestObject = new JSONObject();
		
		try {
			// The address is spliced into JSON text. If parsing throws, the error is logged and
			// webSocketObject is still added to the list, possibly without these fields.
			JSONObject connectionInfoObject = new JSONObject(String.format("{\"hostname\": \"%1$s\", \"protocol\": \"ws\", \"port\": 9898, \"socketType\": \"native\" }", ipAddress));
			webSocketObject.put("name", "webSocket");
			webSocketObject.put("connectionInfo", connectionInfoObject);
			
		} catch (JSONException ex) {
			 Logger.error(MessageFormatter.format(ex, MessageFormatter.newBuilder("[Discovery] getServiceManifest parsing error")));
		}
		
		serviceAPIList.put(webSocketObject);
		
		
		for (Service serviceObject : serviceMap.values()) {
			String serviceName = serviceObject.getServiceName();
			
			try {
				// Every service key gets the same JSONArray instance, so all entries in the
				// manifest carry identical connection info.
				manifestObject.put(serviceName, serviceAPIList);
			} catch (JSONException ex) {
				 Logger.error(MessageFormatter.format(ex, MessageFormatter.newBuilder("[Discovery] getServiceManifest parsing error")));
			}
		}

		promise.resolve(manifestObject);
		
		return promise;
	}
	
	/**
	 * Reads the supportedDiscoveryMethods preference from the configuration service and resolves
	 * {"supportedDiscoveryMethods":[...]} with the isAvailable result of each listed name that is
	 * registered. Unregistered names are skipped, so positions need not line up: with a configured
	 * ["a","b"] where only "b" is registered, the output holds one entry, b's status. It rejects
	 * with null when the configuration service is missing or the stored value is null.
	 */
	public Promise getSupportedDiscoveryMethods() {
		final Promise promise = new Promise();
		
		 Logger.error("[Discovery] getSupportedDiscoveryMethods");
		
		final Configuration configuration = (Configuration)ServiceManager.getService("configuration");
		
		if (configuration != null) {
			String serviceName = "services.discovery";
			String key = "supportedDiscoveryMethods";
			
			Promise configurationPromise = configuration.getPreferenceStoreValue(serviceName, key);
			
			configurationPromise.addResolveListener(new TriggerListener() {
				@Override
				public void onTrigger(Object object) {
					JSONObject data = new JSONObject();
					
					try {
						if (object != null) {
							// The stored preference is expected as an object whose "value" is an
							// array of method names; any other shape throws and is logged by the
							// outer catch.
							JSONArray supportedDiscoveryMethods = ((JSONObject)object).getJSONArray("value");
							JSONArray supportedDiscoveryMethodsStatus = new JSONArray();
							
							for (int supportedDiscoveryMethodsIndex = 0; 
										supportedDiscoveryMethodsIndex < supportedDiscoveryMethods.length(); 
										supportedDiscoveryMethodsIndex++) {
								
								String discoveryMethod = supportedDiscoveryMethods.getString(supportedDiscoveryMethodsIndex);
								
								try {
									// Unlike operateDiscoveryMethods, this lookup does not
									// lowercase, so configured names must match the registered
									// keys exactly.
									if (mDiscoveryMethodsMap.containsKey(discoveryMethod)) {
										supportedDiscoveryMethodsStatus.put(mDiscoveryMethodsMap.get(discoveryMethod).isAvailable());
									}
								} catch (Exception ex) {
									 Logger.error("[Discovery] Exception (setting discovery method " + discoveryMethod + "): " + ex.getClass().getSimpleName());
								}
							}
							
							try {
								data.put("supportedDiscoveryMethods", supportedDiscoveryMethodsStatus);
								
								promise.resolve(data);
							} catch (JSONException ex) {
								 Logger.error("[Discovery] Exception: " + ex.getClass().getSimpleName());
							}
						} else {
							 Logger.error("[Discovery] No configuration available");
							promise.reject(null);
						}
						
						 Logger.error("[Discovery] Supported discovery methods: " + data.toString());
					} catch (Exception ex) {
						 Logger.error(MessageFormatter.join(ex, MessageFormatter.newBuilder("[Discovery] Exception (getSupportedDiscoveryMethods): ")));
					}
				}
			});
		} else {
			 Logger.error("[Discovery] Configuration service unavailable");
			promise.reject(null);
		}
		
		return promise;
	}
	
	/**
	 * Builds and registers the discovery methods, then resolves true even if some failed to load;
	 * those failures show only in the log.
	 */
	@Override
	public Promise internalServiceInitialize() {
		 Logger.error("[Discovery] Initializing discovery methods");
		
		initializeDiscoveryMethods();
		
		return Promise.of(true);
	}
	
	/**
	 * Stores methodsList under serviceName in every registered method's extra-info object,
	 * replacing any earlier list for that service. Each method is then asked for its status and
	 * refreshed if it reports "discoverable": true, so that its current discovery carries the new
	 * information. A status without that key throws a JSONException that is swallowed, and no
	 * refresh happens.
	 */
	public void registerAdditionalServiceInfo(String serviceName, final JSONArray methodsList) {
		 Logger.error(MessageFormatter.concat("[Discovery] Registering additional service information for service: ", serviceName));
		
		Collection<DiscoveryMethod> listDiscoveryMethods =  mDiscoveryMethodsMap.values();
		
		for (final DiscoveryMethod dm : listDiscoveryMethods) {
			try {
				dm.mAdditionalServiceInformation.put(serviceName, methodsList);
				final Promise discoveryStatusPromise = dm.getDiscoveryStatus();
				
				discoveryStatusPromise.addResolveListener(new TriggerListener() {
					@Override
					public void onTrigger(Object object) {
						try {
							JSONObject status = (JSONObject)object;
					
							if (status.getBoolean("discoverable")) {
								dm.refreshDiscovery();
							}
						} catch (JSONException ex) {
						
						}
					}
				});
			} catch (Exception ex) {
				 Logger.error(MessageFormatter.join(ex, MessageFormatter.newBuilder("[Discovery] Exception (registerAdditionalServiceInfo): ")));
			}
		}
	}
	
	/**
	 * Keeps the first method registered under a name: null arguments and names already present are
	 * ignored rather than replacing the entry.
	 */
	@Override
	public void registerDiscoveryMethod(String discoveryMethodName, DiscoveryMethod discoveryMethod) {
		if (discoveryMethodName == null || discoveryMethod == null)
			return;
			
		if (!mDiscoveryMethodsMap.containsKey(discoveryMethodName)) {
			mDiscoveryMethodsMap.put(discoveryMethodName, discoveryMethod);
		}
	}
	
	/**
	 * Events are wrapped as {"name":"initiated","data":...}. A notification {"name":"stop"}
	 * triggers setUndiscoverable on the same methods, whose result resolves the promise.
	 */
	public Promise setDiscoverable(final JSONArray discoverableMethods) {
		final Promise promise = new Promise();
		
		 Logger.error("[Discovery] setDiscoverable");
		
		// The caller gets a separate outer promise, so events can be wrapped before they reach it
		// and the stop notification can be handled before it settles.
		Promise discoverableMethodsPromise = operateDiscoveryMethods(MethodAction.DISCOVERY_METHOD_SET_DISCOVERABLE, discoverableMethods);
		
		discoverableMethodsPromise.onEvent(new TriggerListener() {
			
			@Override
			public void onTrigger(Object object) {
				 Logger.error(MessageFormatter.newBuilder("[Discovery] setDiscoverable event: ").append(object.toString()).toString());
				
				JSONObject data = new JSONObject();
				
				try {
					data.put("name", "initiated");
					data.put("data", object);
					
					promise.emitEvent(data);
				} catch (Exception ex) {
					 Logger.error(MessageFormatter.join(ex, MessageFormatter.newBuilder("[Discovery] Exception: ")));
				}
			}
		});
		
		// Any failure from the combined promise rejects the caller's promise directly.
		discoverableMethodsPromise.addFailureListener(new TriggerListener() {

			@Override
			public void onTrigger(Object object) {
				 Logger.error("[Discovery] setDiscoverable failed");
				promise.reject(object);
			}
		});
		
		// A notification whose payload is not a JSONObject with a "name" key throws here; JSON
		// errors are logged, a cast failure is not caught.
		promise.addCompleteListener(new TriggerListener() {

			@Override
			public void onTrigger(Object object) {
				JSONObject status = (JSONObject)object;
				
				try {
					if (status.getString("name").equals("stop")) {
						 Logger.error("[Discovery] setDiscoverable stop notification arrived");
						
						// Reuses the captured array, so exactly the entries that were made
						// discoverable are the ones made undiscoverable.
						Promise undiscoverableMethodsPromise = operateDiscoveryMethods(MethodAction.DISCOVERY_METHOD_SET_UNDISCOVERABLE, discoverableMethods);
						
						undiscoverableMethodsPromise.addResolveListener(new TriggerListener() {

							@Override
							public void onTrigger(Object object) {
								 Logger.error("[Discovery] setDiscoverable stop done");
								promise.resolve(object);
							}
						});
						
						undiscoverableMethodsPromise.addFailureListener(new TriggerListener() {

							@Override
							public void onTrigger(Object object) {
								 Logger.error("[Discovery] setDiscoverable stop failed");
								promise.reject(object);
							}
						});
					}
				} catch (JSONException ex) {
					 Logger.error(MessageFormatter.newBuilder("[Discovery] Exception (setDiscoverable on stop notify): ").append(ex.getClass().getSimpleName()).toString());
				}
			}
		});
		
		return promise;
	}
	
	@Override
	public void setServiceMethodsMap() {
		// Maps each IPC request id to the name of the public method that handles it.
		mServiceMethodsMap.put(IPC.protocol.request.SET_DISCOVERABLE, "setDiscoverable");
		mServiceMethodsMap.put(IPC.protocol.request.GET_SUPPORTED_DISCOVERY_METHODS, "getSupportedDiscoveryMethods");
		mServiceMethodsMap.put(IPC.protocol.request.DISCOVER, "discover");
		mServiceMethodsMap.put(IPC.protocol.request.GET_SERVICE_MANIFEST, "getServiceManifest");
		
		// Parameter names and types follow the order of each Java signature, so discover's two
		// JSONArray entries line up with (discoveryMethods, filter); methods without parameters
		// get empty arrays.
		mNativeMethodParamNames.put("setDiscoverable", new String[]{"discoveryMethods"});
		mNativeMethodParamNames.put("getSupportedDiscoveryMethods", new String[]{});
		mNativeMethodParamNames.put("discover", new String[]{"discoveryMethods", "filter"});
		mNativeMethodParamNames.put("getServiceManifest", new String[]{});
		
		mNativeMethodParamTypes.put("setDiscoverable", new Class<?>[]{JSONArray.class});
		mNativeMethodParamTypes.put("getSupportedDiscoveryMethods", new Class<?>[]{});
		mNativeMethodParamTypes.put("discover", new Class<?>[]{JSONArray.class, JSONArray.class});
		mNativeMethodParamTypes.put("getServiceManifest", new Class<?>[]{});
	}
	
	/**
	 * Mirrors setDiscoverable: events become {"name":"discovered","data":...} and a
	 * {"name":"stop"} notification runs undiscover. The filter argument is accepted for IPC but not
	 * used.
	 */
	public Promise discover(final JSONArray discoveryMethods, JSONArray filter) {
		final Promise promise = new Promise();
		
		 Logger.error("[Discovery] discover");
		
		final Promise discoverPromise = operateDiscoveryMethods(MethodAction.DISCOVERY_METHOD_DISCOVER, discoveryMethods);
		
		discoverPromise.onEvent(new TriggerListener() {
			
			@Override
			public void onTrigger(Object object) {
				 Logger.error(MessageFormatter.newBuilder("[Discovery] discover event: ").append(object.toString()).toString());
				
				JSONObject data = new JSONObject();
				
				try {
					data.put("name", "discovered");
					data.put("data", object);
					
					promise.emitEvent(data);
				} catch (Exception ex) {
					 Logger.error(MessageFormatter.join(ex, MessageFormatter.newBuilder("[Discovery] Exception: ")));
				}
			}
		});
		
		discoverPromise.addFailureListener(new TriggerListener() {

			@Override
			public void onTrigger(Object object) {
				 Logger.error("[Discovery] discover failed");
				promise.reject(object);
			}
		});
		
		promise.addCompleteListener(new TriggerListener() {

			@Override
			public void onTrigger(Object object) {
				JSONObject status = (JSONObject)object;
				
				try {
					if (status.getString("name").equals("stop")) {
						 Logger.error("[Discovery] discover stop notification arrived");
						
						// Calls each method's undiscover rather than setUndiscoverable, again over
						// the same entries that were started.
						Promise undiscoverPromise = operateDiscoveryMethods(MethodAction.DISCOVERY_METHOD_UNDISCOVER, discoveryMethods);
						
						undiscoverPromise.addResolveListener(new TriggerListener() {

							@Override
							public void onTrigger(Object object) {
								 Logger.error("[Discovery] discover stop done");
								promise.resolve(object);
							}
						});
						
						undiscoverPromise.addFailureListener(new TriggerListener() {

							@Override
							public void onTrigger(Object object) {
								 Logger.error("[Discovery] discover stop failed");
								promise.reject(object);
							}
						});
					}
				} catch (JSONException ex) {
					 Logger.error(MessageFormatter.newBuilder("[Discovery] Exception (discover on stop notify): ").append(ex.getClass().getSimpleName()).toString());
				}
			}
			
		});
		
		return promise;
	}
	
	@Override
	public void setServiceName() {
		mServiceName = "discovery";
	}
	
	/**
	 * Removes the service's entry from each method's extra-info object. Unlike registration it
	 * triggers no refresh, and a name that is absent leaves the object unchanged.
	 */
	public void unregisterAdditionalServiceInfo(String serviceName) {
		 Logger.error(MessageFormatter.concat("[Discovery] Unregistering additional service information for service: ", serviceName));
		
		Collection<DiscoveryMethod> listDiscoveryMethods =  mDiscoveryMethodsMap.values();
		
		for (DiscoveryMethod dm : listDiscoveryMethods) {
			try {
				dm.mAdditionalServiceInformation.remove(serviceName);
			} catch (Exception ex) {
				 Logger.error(MessageFormatter.join(ex, MessageFormatter.newBuilder("[Discovery] Exception (unregisterAdditionalServiceInfo): ")));
			}
		}
	}
	
	/**
	 * initializeDiscoveryMethods uses each constant name as written for the class name and in
	 * lower case for its package.
	 */
	public static enum DiscoveryMethods {
		Wifidirect;
	};
}
