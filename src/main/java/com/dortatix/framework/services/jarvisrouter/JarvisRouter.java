/*
 * Forwards a method name, timeout and domain to ServiceManager.serviceCall and hands back that
 * promise unchanged. Initialization resolves at once, and setServiceMethodsMap registers no IPC
 * requests.
 */
package com.dortatix.framework.services.jarvisrouter;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;

import app.res.ids.promise.Promise;

/**
 * JarvisRouter service implementation
 */
public class JarvisRouter extends Service {


    public Promise executeRequest(String methodName, Integer timeout, String domain) {
        return ServiceManager.serviceCall(methodName, timeout, domain);
    }

    @Override
    public Promise internalServiceInitialize() {
        return Promise.resolved(null);
    }

    @Override
    public void setServiceName() {
        mServiceName = "jarvisRouter";
    }

    @Override
    public void setServiceMethodsMap() {

    }
}
