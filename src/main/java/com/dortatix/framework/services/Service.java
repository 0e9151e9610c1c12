/*
 * Runs a service's methods by integer command id, with each call carried as an Android Message to
 * a dedicated looper thread. call() packs the command id, a per-call context number and a JSON
 * argument string into a Message, waits until the request handler exists, sends it, and returns a
 * Promise settled by replies that arrive on the main looper. initialize() fills the name and
 * method maps from the subclass, registers the service, builds a thread pool and, once
 * internalServiceInitialize's promise is done, starts the looper thread that creates
 * mRequestHandler. That handler either passes a notification to the Promise stored for its context
 * in mPromiseContextMap, or runs the command on the pool through reflection over the three method
 * maps and sends the result back to the caller's Messenger.
 */
package com.dortatix.framework.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dortatix.framework.kernel.IServiceRegisterHandler;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressWarnings({"rawtypes"})
public abstract class Service {
    // Set by the subclass in setServiceName, which initialize calls, and used as the key passed to
    // registerService.
    public String mServiceName;

    // call() waits on this monitor while mRequestHandler is null; the looper thread started by
    // initialize calls notifyAll on it once the handler exists.
    public final Object mRequestHandlerWaitLock = new Object();

    // Filled by setServiceMethodsMap; a command id with no entry makes callServiceMethod return a
    // failed promise.
    public final HashMap<Integer, String> mServiceMethodsMap;
    // Per method name, the JSON keys read for each parameter in order; empty names are skipped.
    public final HashMap<String, String[]> mNativeMethodParamNames;
    // Per method name, the parameter classes used both for getMethod and for reading each
    // argument, so they must match the public method's signature exactly, e.g. int.class rather
    // than Integer.class.
    public final HashMap<String, Class[]> mNativeMethodParamTypes;

    // Only stored here; subclasses that reach system services through it need setContext called
    // before their methods run.
    public Context mContext;

    // Runs the service method calls
    public ThreadPoolExecutor mCallsExecutor;
    // Stays null until the looper thread in initialize creates it, which only happens after the
    // init promise is done.
    public Handler mRequestHandler;

    // This will increase upon each request received !
    public int mRequestContext = 0;
    // Maps a call's context number to the Promise its service method returned, so notifications
    // for that call can reach it; the entry is added in ServiceCallRunnable.run and removed in
    // end(). The handler thread and pool threads both touch it, so each access locks the map.
    public final HashMap<Integer, Promise> mPromiseContextMap;

    public Service() {
        mServiceMethodsMap = new HashMap<>();
        mNativeMethodParamNames = new HashMap<>();
        mNativeMethodParamTypes = new HashMap<>();
        mPromiseContextMap = new HashMap<>();
    }

    // -1 is the only id rejected here; any other value still has to be found in
    // mServiceMethodsMap.
    public static boolean isValidCommand(Integer command) {
        return command != -1;
    }

    // Can block the calling thread: if initialize has not yet created mRequestHandler, this waits
    // on mRequestHandlerWaitLock until it does.
    public Promise call(final Integer commandId, final String commandArguments) {
        final Promise promise = new Promise();
        try {
            final Message msg = new Message();
            final Bundle bundle = new Bundle();
            // Increase context id
            final int messageContext = ++mRequestContext;

            // Runs on the main looper and turns each reply's "type" into a promise action; the
            // "result" string is the JSON text built by the service side, e.g.
            // {"serviceResponse":""}, passed on unparsed, and unknown types are ignored.
            class IncomingHandler extends Handler {
                IncomingHandler(Looper looper) {
                    super(looper);
                }

                @Override
                public void handleMessage(Message msg) {
                    Bundle bundle = msg.getData();
                    String resultType = bundle.getString("type");
                    if ("done".equals(resultType)) {
                        promise.resolve(bundle.getString("result"));
                    } else if ("error".equals(resultType)) {
                        promise.fail(bundle.getString("result"));
                    } else if ("event".equals(resultType)) {
                        promise.emitEvent(bundle.getString("result"));
                    }
                }
            }
            // The service side answers through this Messenger, so every reply for this call is
            // handled by the IncomingHandler above.
            msg.replyTo = new Messenger(new IncomingHandler(Looper.getMainLooper()));
            bundle.putInt("serviceCommand", commandId);
            bundle.putInt("serviceCommandContext", messageContext);
            bundle.putString("serviceArguments", commandArguments);
            msg.setData(bundle);

            // An InterruptedException from wait lands in the catch below, which logs it and
            // returns the promise unsettled.
            synchronized (mRequestHandlerWaitLock) {
                if (mRequestHandler == null) {
                    mRequestHandlerWaitLock.wait();
                }
            }

            mRequestHandler.sendMessage(msg);
            // Notifications posted on the returned promise are forwarded with the same context
            // number but no "serviceCommand", so the handler takes its notification branch; the
            // data must be a JSONObject or the cast throws.
            promise.onNotification(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object data) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("serviceCommandContext", messageContext);
                    bundle.putString("serviceNotification", ((JSONObject) data).toString());
                    msg.setData(bundle);
                    mRequestHandler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            // Any failure here only logs, so the caller gets a promise that is never settled.
            Logger.logWarning("[Service] Exception (call): " + e);
        }
        return promise;
    }

    /**
     * Generate the response for the command request and return it in a {@link Promise} object
     *
     * @param command Command id
     * @param arguments Command arguments
     * @return The {@link Promise} object returned by the service method, or a new failed {@link Promise} object if
     * the command is invalid or could not be invoked.
     */
    private Promise callServiceMethod(Integer command, JSONObject arguments) {
        // Looks up the method name by id, then its parameter names and types; e.g.
        // setDeviceVolumeByLevel with names ["volumeLevelToSet","audioSource"] and types [double,
        // int] reads each key from the arguments and invokes the method with two values.
        if (isValidCommand(command)) {
            try {
                Object[] parameters = null;
                // Set the relevant args
                String methodName = mServiceMethodsMap.get(command);
                String[] nativeMethodParamNames = mNativeMethodParamNames.get(methodName);
                Class[] nativeMethodParamTypes = mNativeMethodParamTypes.get(methodName);

                // Invoke method dynamically
                if (methodName != null) {
                    // getMethod finds only public methods, inherited ones included; null parameter
                    // types look up a no-argument method.
                    Method method = this.getClass().getMethod(methodName, nativeMethodParamTypes);
                    method.setAccessible(true);
                    if (nativeMethodParamNames != null) {
                        // Counts only non-empty names, so ["a", "", "b"] fills parameters[0] and
                        // [1], and the array is then cut to the filled slots.
                        short index = 0;
                        parameters = new Object[nativeMethodParamNames.length];
                        for (String argName : nativeMethodParamNames) {
                            if (!argName.isEmpty()) {
                                parameters[index] = Logger.readArgument(nativeMethodParamTypes[index], arguments, argName);
                                index++;
                            }
                        }
                        parameters = Arrays.copyOf(parameters, index);
                    }
                    // The service method must return a Promise; any other type throws
                    // ClassCastException, which is caught and turned into the failed promise
                    // below, while a null return is passed through and run() then sends no reply.
                    return (Promise) method.invoke(this, parameters);
                }
            } catch (Exception e) {
                Logger.logWarning("[Service] Exception (callServiceMethod): " + e);
            }
        }

        // Reached for an invalid id, an unknown name, or a failed lookup or invocation; it fails
        // with null data.
        Promise promise = new Promise();
        promise.fail(null);
        return promise;
    }

    public String getServiceName() {
        return mServiceName;
    }

    // Order matters: the name must be set before registerService uses it, and the maps must be
    // filled before any command can be dispatched.
    public Promise initialize(IServiceRegisterHandler initArgs) {
        setServiceName();
        setServiceMethodsMap();
        initArgs.registerService(mServiceName, this);
        // With 4 cores this gives 8 core and 8 maximum threads; the queue is unbounded, so extra
        // calls wait in it rather than starting more threads.
        int corePoolSize = Runtime.getRuntime().availableProcessors() * 2;
        // Initialize the threadpool executor
        mCallsExecutor = new ThreadPoolExecutor(corePoolSize, corePoolSize, 60,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());

        // If this promise never completes successfully, the request thread is never started and
        // call() keeps waiting.
        final Promise promise = internalServiceInitialize();
        promise.onDone(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object data) {
                /* Create a thread with a handler that handles service calls */
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Must come before the Handler below is created so that the handler binds
                        // to this thread's looper.
                        Looper.prepare();

                        // Creating the handler and calling notifyAll under the same lock means a
                        // call() that saw null under this lock is always woken afterwards.
                        synchronized (mRequestHandlerWaitLock) {
                            mRequestHandler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    try {
                                        //  Service call ( Command + Arguments + Calling context )
                                        Bundle bundle = msg.getData();
                                        // Bundle.getInt returns 0 for a missing key, which is the
                                        // case for notification messages.
                                        Integer command = bundle.getInt("serviceCommand");
                                        Integer commandContext = bundle.getInt("serviceCommandContext");
                                        final String commandArguments = bundle.getString("serviceArguments");
                                        String serviceNotification = bundle.getString("serviceNotification");

                                        // Check if this a notifications from the calling process
                                        if (serviceNotification != null) {
                                            Promise promise;
                                            synchronized (mPromiseContextMap) {
                                                promise = mPromiseContextMap.get(commandContext);
                                            }
                                            // A call that has already ended has no entry left, so
                                            // its late notifications are dropped.
                                            if (promise != null) {
                                                promise.notify(new JSONObject(serviceNotification));
                                            }
                                        } else {
                                            // Else, this is command request

                                            final JSONObject serviceArguments = new JSONObject(commandArguments);
                                            // The incoming Message is recycled after handleMessage
                                            // returns, so its reply target is copied for use on
                                            // the pool thread.
                                            final Messenger messenger = msg.replyTo;
                                            class ServiceCallRunnable implements Runnable {
                                                /**
                                                 * Ends the call: drops its map entry and sends one
                                                 * final reply whose type is "done" or "error" and
                                                 * whose result is {"serviceResponse": data}; null
                                                 * data becomes "", so resolve(null) sends
                                                 * {"serviceResponse":""}.
                                                 */
                                                protected void end(Object data, final String result, final String listenerName) {
                                                    // Remove the promise from the mapping and send the result back
                                                    // to the calling process
                                                    synchronized (mPromiseContextMap) {
                                                        mPromiseContextMap.remove(commandContext);
                                                    }
                                                    Message msg = Message.obtain();
                                                    Bundle bundle = msg.getData();
                                                    bundle.putString("type", result);
                                                    JSONObject jsonObject = new JSONObject();
                                                    try {
                                                        if (data == null) {
                                                            data = "";
                                                        }
                                                        jsonObject.put("serviceResponse", data);
                                                    } catch (Exception e) {
                                                        Logger.logWarning("[Service] (" + listenerName + ") failed to add data to JSON " + e);
                                                    }
                                                    bundle.putString("result", jsonObject.toString());
                                                    msg.setData(bundle);
                                                    try {
                                                        // A RemoteException, for example when the caller has
                                                        // gone, is ignored and the result is lost.
                                                        messenger.send(msg);
                                                    } catch (RemoteException ignored) {
                                                    }
                                                }

                                                @Override
                                                public void run() {
                                                    // The service method itself runs on this pool
                                                    // thread, not on the looper thread.
                                                    Promise promise = callServiceMethod(command, serviceArguments);
                                                    if (promise != null) {
                                                        // Put the promise in the map in order to handle notifications
                                                        synchronized (mPromiseContextMap) {
                                                            // The entry is only added once the method has
                                                            // returned, so a notification handled before this
                                                            // point finds nothing and is dropped.
                                                            mPromiseContextMap.put(commandContext, promise);
                                                        }
                                                        // Events are sent without removing the map entry, so
                                                        // one call can stream any number of them before it
                                                        // ends.
                                                        promise.onEvent(new Promise.TriggerListener() {
                                                            @Override
                                                            public void onTrigger(Object data) {
                                                                Message msg = Message.obtain();
                                                                Bundle bundle = msg.getData();
                                                                bundle.putString("type", "event");
                                                                JSONObject jsonObject = new JSONObject();
                                                                try {
                                                                    if (data == null) data = "";
                                                                    jsonObject.put("serviceResponse", data);
                                                                } catch (Exception e) {
                                                                    Logger.logWarning("[Service] (onEvent) failed to add data to JSON " + e);
                                                                }
                                                                bundle.putString("result", jsonObject.toString());
                                                                msg.setData(bundle);
                                                                try {
                                                                    messenger.send(msg);
                                                                } catch (RemoteException ignored) {
                                                                }
                                                            }
                                                        });

                                                        promise.onDone(new Promise.TriggerListener() {
                                                            @Override
                                                            public void onTrigger(Object data) {
                                                                end(data, "done", "onDone");
                                                            }
                                                        });
                                                        promise.onFail(new Promise.TriggerListener() {
                                                            @Override
                                                            public void onTrigger(Object data) {
                                                                end(data, "error", "onFail");
                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                            // Running on the pool keeps a slow service method from
                                            // blocking the looper, which must stay free to route
                                            // notifications.
                                            mCallsExecutor.execute(new ServiceCallRunnable());
                                        }
                                    } catch (Exception e) {
                                        // Malformed call message, reported as an error when a reply
                                        // target exists
                                        if (msg.replyTo != null) {
                                            try {
                                                // This reply has no "result" key, so the caller's
                                                // handler fails its promise with null.
                                                Message reply = Message.obtain();
                                                Bundle replyBundle = new Bundle();
                                                replyBundle.putString("type", "error");
                                                reply.setData(replyBundle);
                                                msg.replyTo.send(reply);
                                            } catch (RemoteException ignored) {
                                            }
                                        }
                                    }
                                    // Always reports the message handled, even when it was
                                    // malformed.
                                    return true;
                                }
                            });

                            // Wakes every call() waiting for the handler.
                            mRequestHandlerWaitLock.notifyAll();
                        }

                        // Blocks this thread and dispatches messages to mRequestHandler; nothing
                        // here stops the loop.
                        Looper.loop();
                    }
                }).start();
            }
        });

        return promise;
    }

    /**
     * Internal initialization code to be implemented by the service
     * @return A {@link Promise} object holding the result.
     */
    public Promise internalServiceInitialize() {
        // Default for services with no setup of their own: an already resolved promise.
        return Promise.resolved(null);
    }

    // Must be set before any subclass method that reads mContext is invoked.
    public void setContext(Context context) {
        mContext = context;
    }

    // Must assign mServiceName; initialize calls it first.
    public abstract void setServiceName();

    // Must fill the three method maps; initialize calls it before registration.
    public abstract void setServiceMethodsMap();
}
