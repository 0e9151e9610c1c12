/*
 * Service that runs diagnostics-library tests over a two-way Promise channel. A caller first calls
 * registerDiagnosticsLibHandler, which stores a Promise shared with the library.
 * runDiagnosticsLibTests then sends a runTests command on that channel, tagged with a new context
 * id. It listens for replies carrying that id, passes testEvent items on through the Promise it
 * returns, and resolves that Promise with the testResults. testNotification messages triggered on
 * the returned Promise go back to the library with the context id added. setServiceMethodsMap
 * records each request's method name and parameter names and types.
 */
package com.dortatix.framework.services.diagnostics;

import com.dortatix.framework.services.Service;

import app.res.ids.promise.Promise;
import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Diagnostics extends Service {
    public final String SERVICE_STORE_NAME = "services_diagnostics";
    /**
     * Null until registration; while null, every run is rejected at once.
     */
    public Promise diagnosticsTestLibraryrHandler;

    public Diagnostics() {
    }

    @Override
    public Promise internalServiceInitialize() {
        Promise result = new Promise();
        result.resolve(null);

        return result;
    }

    public Promise registerDiagnosticsLibHandler() {
        // Each call replaces the channel, so listeners that earlier runs attached stay on the
        // previous Promise.
        this.diagnosticsTestLibraryrHandler = new Promise();
        return this.diagnosticsTestLibraryrHandler;
    }

    /*
    Run JSON messages according to the Diagnostics library convention
     */
    public Promise runDiagnosticsLibTests(JSONArray tests) {
        // Triggered with each testEvent and resolved with the results object; rejected with null
        // when no handler is registered.
        final Promise completionHandler = new Promise();

        if (this.diagnosticsTestLibraryrHandler != null) {
            // Every run adds its own listener to the same shared handler, so this random id is
            // what lets each listener skip replies meant for other runs.
            final String contextId = UUID.randomUUID().toString();
            JSONObject runTestsCommand = null;

            try {
                // Builds {"name":"runTests","data":{"context":id,"tests":[...]}}.
                runTestsCommand = new JSONObject("{\"name\": \"runTests\"}");
                JSONObject data = new JSONObject();
                data.put("context", contextId);
                data.put("tests", tests);
                runTestsCommand.put("data", data);
                this.diagnosticsTestLibraryrHandler.addTriggerListener(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(final Object o) {
                        // Assumes every value triggered on the handler is a JSONObject; messages
                        // with no notification object, such as the runTests command itself, are
                        // skipped.
                        JSONObject item = (JSONObject) o;
                        String name = item.optString("name", "");
                        JSONObject notification = item.optJSONObject("notification");

                        if (notification == null) {
                            return;
                        }

                        String responseContextId = notification.optString("context", "");

                        if (!responseContextId.equals(contextId)) {
                            return;
                        }

                        // Wraps the results array as {"results":[...]}; a missing array leaves the
                        // object empty.
                        if (name.equals("testResults")) {
                            JSONArray results = notification.optJSONArray("results");
                            JSONObject jsonResult = new JSONObject();

                            try {
                                jsonResult.put("results", results);
                            } catch (JSONException exception) {
                                Logger.error(MessageFormatter.concat("[Diagnostics] (runDiagnosticsLibTests) failed to handle testResults ", exception));
                            }

                            completionHandler.resolve(jsonResult);
                        } else if (name.equals("testEvent")) {
                            String testName = notification.optString("name");
                            String testId = notification.optString("id");
                            JSONObject data = notification.optJSONObject("data");

                            JSONObject result = new JSONObject();
                            JSONObject resultData = new JSONObject();

                            try {
                                resultData.put("name", testName);
                                resultData.put("id", testId);
                                resultData.put("data", data);
                                result.put("name", "testEvent");
                                result.put("data", resultData);
                            } catch (JSONException exception) {
                                Logger.error(MessageFormatter.concat("[Diagnostics] (runDiagnosticsLibTests) failed to handle testEvent ", exception));
                            }

                            completionHandler.trigger(result);
                        }
                    }
                });

                 /*
                     * run callback sample :
                     * {
                            "name" : "testNotification",
                            "notification" : {
                                "name" : "cellsignal",
                                "id" : "ebd269ae-9a48-4c62-aba5-8c8c7c4386b5",
                                "data" : {
                                    "name" : "test_status",
                                    "value" : "started"
                                }
                            }
                       }
                 */
                completionHandler.addTriggerListener(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object o) {
                        JSONObject item = (JSONObject) o;
                        String name = item.optString("name", "");
                        JSONObject notification = item.optJSONObject("notification");

                        // The testEvent objects this method triggers on completionHandler carry
                        // "data", not "notification", so they stop here rather than being
                        // forwarded.
                        if (notification == null) {
                            return;
                        }

                        // Forwards a caller's notification to the library in the testEvent shape,
                        // adding this run's context id so the library can match it to the run.
                        if (name.equals("testNotification")) {
                            String testName = notification.optString("name");
                            String testId = notification.optString("id");
                            JSONObject data = notification.optJSONObject("data");

                            JSONObject result = new JSONObject();
                            JSONObject resultData = new JSONObject();

                            try {
                                resultData.put("name", testName);
                                resultData.put("id", testId);
                                resultData.put("data", data);
                                resultData.put("context", contextId);
                                result.put("name", "testNotification");
                                result.put("data", resultData);
                            } catch (JSONException exception) {
                                Logger.error(MessageFormatter.concat("[Diagnostics] (runDiagnosticsLibTests) failed to handle testNotification ", exception));
                            }

                            diagnosticsTestLibraryrHandler.trigger(result);
                        }
                    }
                });

                // Both listeners are attached before the command is sent, so a reply delivered
                // during this trigger call still finds them.
                this.diagnosticsTestLibraryrHandler.trigger(runTestsCommand);
            } catch (JSONException exception) {
                // A JSON failure is only logged, and the returned Promise is left neither resolved
                // nor rejected.
                Logger.error(MessageFormatter.concat("[Diagnostics] (runDiagnosticsLibTests) Exception ", exception));
            }

        } else {
            Logger.warn("[Diagnostics] (runDiagnosticsLibTests) Diagnostics handler is null");
            completionHandler.reject(null);
        }

        return completionHandler;
    }

    @Override
    public void setServiceMethodsMap() {
        // Parameter names and types must line up per method: runDiagnosticsLibTests takes one
        // JSONArray named "tests" and registerDiagnosticsLibHandler takes none.
        mServiceMethodsMap.put(IPC.protocol.request.RUN_DIAGNOSTICS_LIBRARY_TESTS, "runDiagnosticsLibTests");
        mServiceMethodsMap.put(IPC.protocol.request.REGISTER_DIAGNOSTICS_LIBRARY_TESTS_HANDLER, "registerDiagnosticsLibHandler");

        //Build callback methods
        mNativeMethodParamNames.put("runDiagnosticsLibTests", new String[]{"tests"});
        mNativeMethodParamNames.put("registerDiagnosticsLibHandler", new String[]{});

        mNativeMethodParamTypes.put("runDiagnosticsLibTests", new Class[]{JSONArray.class});
        mNativeMethodParamTypes.put("registerDiagnosticsLibHandler", new Class[]{});
    }

    @Override
    public void setServiceName() {
        // Identifies this service as "diagnostics".
        mServiceName = "diagnostics";
    }
}
