/*
 * Creates the single Kernel on the first call, then runs the install agent and the service manager
 * in sequence, resolving the returned promise when both have finished.
 */
package com.dortatix.framework.kernel;

import android.content.Context;

import app.res.ids.promise.Promise;

public class Kernel {

    public Context mContext;
    public static Kernel mInstance;

    public Kernel() {

    }

    public Kernel(Context context) {
        this.mContext = context;
    }

    /**
     * Order: assets are copied first, then installAgentPromise is resolved, then all services are
     * started. The returned promise resolves only after that. A later call resolves immediately,
     * even while the first startup is still running.
     */
    public static Promise initialize(final Context context, final Promise installAgentPromise) {
        final Promise promise = new Promise();

        if (null == mInstance) {
            mInstance = new Kernel(context);
            InstallAgent.initialize(context).then(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object obj) {
                    if (null != installAgentPromise)
                        installAgentPromise.resolve(null);
                    ServiceManager.initialize(context).then(new Promise.TriggerListener() {
                        @Override
                        public void onTrigger(Object obj) {
                            promise.resolve(null);
                        }
                    });
                }
            });
        } else {
            promise.resolve(null);
        }
        return promise;
    }


    /**
     * An instance method that returns the static instance, so it needs a Kernel object to be
     * called on.
     */
    public Kernel getInstance() {
        return mInstance;
    }
}
