/*
 * Holds the single ServiceManager, which builds framework services by reflection from their names
 * and starts every ServiceName one after another through a promise chain. Services are stored in
 * mServicesMap when they call registerService during their initialize. mServiceStatus tracks each
 * name's state, and each change is pushed as JSON to the promises handed out by monitor.
 * getService and serviceCall look services up by name and try to create one on demand when none is
 * registered.
 */
package com.dortatix.framework.kernel;

import android.content.Context;

import com.dortatix.framework.services.Service;

import app.res.ids.promise.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceManager implements IServiceRegisterHandler {
    public Context mContext;
    public static ServiceManager mInstance;
    /**
     * Keyed by whatever name a service passes to registerService; the first registration for a
     * name is kept.
     */
    public ConcurrentHashMap<String, Service> mServicesMap;
    /**
     * Keyed by enum constant names such as "Logging".
     */
    public ConcurrentHashMap<String, ServiceStatus> mServiceStatus;
    public List<Promise> monitorPromises;

    /**
     * The order of the constants is the order in which the services are started.
     */
    public enum ServiceName {
        Configuration,
        Host,
        Logging,
        Device,
        PackageManager,
        Keystore,
        Auth,
        Diagnostics,
        JarvisRouter,
        Audio,
        Connectivity,
        Location,
        Sensor,
        Storage,
        Display,
        Power,
        Update,
        Guidance,
        Camera,
        HID,
        Notification,
        DataStore,
        Transfer
    }

    public enum ServiceStatus {
        PENDING_START,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED
    }

    public ServiceManager(Context context) {
        this.mContext = context;
        mServicesMap = new ConcurrentHashMap<>();
        mServiceStatus = new ConcurrentHashMap<>();
        monitorPromises = new ArrayList<>();
    }

    public static ServiceManager getInstance() {
        return mInstance;
    }

    /**
     * Only the first call creates the instance and starts the chain; later calls return
     * Promise.of(true) without waiting for it.
     */
    public static Promise initialize(Context context) {
        if (null == mInstance) {
            mInstance = new ServiceManager(context);
            return mInstance.initializeServices();

        } else {
            return Promise.of(true);
        }
    }

    /**
     * Runs the whole start chain again on this instance.
     */
    public Promise initialize() {
        return this.initializeServices();
    }

    public static Service getService(String name) {
        try {
            if (getInstance() != null) {
                if (getInstance().mServicesMap.containsKey(name)) {
                    return getInstance().mServicesMap.get(name);
                } else {
                    // On a miss it tries to build the service. The lookup below succeeds only if
                    // the service's initialize has already registered it under the same name. Any
                    // exception, such as an empty name, ends in a null result.
                    getInstance().initializeService(name);
                    if (getInstance().mServicesMap.containsKey(name)) {
                        return getInstance().mServicesMap.get(name);
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static ConcurrentHashMap<String, Service> getServiceMap() {
        try {
            if (getInstance() != null) {
                return getInstance().mServicesMap;
            }
        } catch (Exception e) {
        }
        return null;
    }

    private Promise initializeService(String service_name) {
        // Name maps to com.dortatix.framework.services.<lowercase>.<Capitalized>, e.g. "logging" gives
        // com.dortatix.framework.services.logging.Logging.
        String name = Character.toUpperCase(service_name.charAt(0)) + service_name.substring(1);
        Promise promise;
        StringBuilder className = new StringBuilder("com.dortatix.framework.services.")
                                        .append(name.toLowerCase(Locale.ENGLISH)).append(".").append(name);
        Class<?> cls;

        try {
            cls = Class.forName(className.toString());
            // The class needs a public no-argument constructor. Any reflection failure, cast
            // failure or exception from initialize yields a rejected promise.
            Service serviceObj = (Service) cls.getConstructor().newInstance();
            serviceObj.setContext(mContext);
            // Passing this as the register handler lets the service add itself to mServicesMap.
            promise = serviceObj.initialize(this);
        } catch (Exception e) {
            promise = Promise.rejected(null);
        }

        return promise;
    }

    private Promise initializeServices() {

        Promise servicePromise;
        final ServiceName[] services = ServiceName.values();

        for (ServiceName serviceName : services) {
            mServiceStatus.put(serviceName.name(), ServiceStatus.PENDING_START);
        }

        // The first service is started directly; each later one is started inside the chain.
        servicePromise = this.initializeService(services[0].name());
        mServiceStatus.put(services[0].name(), ServiceStatus.STARTING);

        // Each service starts only after the previous one has finished initializing
        for (int i = 1; i < services.length; i++) {

            final int idx = i;

            servicePromise = servicePromise.chain(new Promise.ChainListener() {
                @Override
                public Promise onTrigger(Object obj) {
                    // Example: idx 1 marks Configuration STARTED, marks Host STARTING, notifies
                    // monitors of both changes, and then initializes Host.
                    mServiceStatus.put(services[idx - 1].name(), ServiceStatus.STARTED);
                    notifyMonitors(services[idx - 1].name(), ServiceStatus.STARTED);
                    mServiceStatus.put(services[idx].name(), ServiceStatus.STARTING);
                    notifyMonitors(services[idx].name(), ServiceStatus.STARTING);
                    return initializeService(services[idx].name());
                }
            });
        }
        return servicePromise;
    }

    private void notifyMonitors(String name, ServiceStatus status) {

        JSONObject ret = new JSONObject();
        // The JSON carries a snapshot copy of all statuses taken at the time of this change.
        HashMap<String, ServiceStatus> map = new HashMap<>(getInstance().mServiceStatus);
        try {
            ret.put("name", "change");
            ret.put("status", map);
            ret.put("service", name);
            ret.put("changedTo", status);
        } catch (JSONException e) {
        }
        // Every monitor receives the same JSON object.
        for (Promise promise : monitorPromises)
            promise.update(ret);
    }

    public static Promise serviceCall(String serviceName, Integer callType, String command) {
        Service s = getService(serviceName);

        if (s != null) {
            return s.call(callType, command);
        }
        final Promise rejectPromise = new Promise();
        // Rejects with an empty string when no service can be found or created under that name.
        rejectPromise.reject("");
        return rejectPromise;
    }

    public Promise monitor() {
        final Promise promise = new Promise();
        JSONObject ret = new JSONObject();
        HashMap<String, ServiceStatus> map = new HashMap<>(getInstance().mServiceStatus);

        try {
            ret.put("name", "initial");
            ret.put("status", map);
        } catch (JSONException e) {
        } finally {
            // The "initial" snapshot is pushed before the promise joins the list, so a monitor
            // sees it before any "change" update.
            promise.update(ret);
        }

        this.monitorPromises.add(promise);
        return promise;
    }

    @Override
    public void registerService(String name, Service service) {
        // Null names or services and repeat registrations for a name are ignored.
        if (name != null && service != null && !mServicesMap.containsKey(name))
            mServicesMap.put(name, service);
    }
}
