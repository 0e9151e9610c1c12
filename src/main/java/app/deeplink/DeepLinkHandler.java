/*
 * Turns an incoming Intent into a JSON description of a deep link and reports it once through a
 * Callback. Intent extras are copied into the JSON first. A task then resolves the link from the
 * intent's data string, or a task is built directly from link data unmarshalled from the intent's
 * byte extra. A five-second timeout and the task's success, cancel and failure listeners share the
 * static timedOut and responded flags, so the first path to finish decides the reported result and
 * later paths skip the callback.
 */
package app.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.common.util.text.MessageFormatter;

import d.b.k.p;

import e.g.a.d.e.o.v.c_2;
import e.g.a.d.n.d0;
import e.g.a.d.n.d_2;
import e.g.a.d.n.e_2;
import e.g.a.d.n.h_2;
import e.g.b.m.b;
import e.g.b.m.d.j_2;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkHandler {
    /**
     * A new executor is created on each handleDeepLink call. Whichever listener fires first shuts
     * it down, which cancels the pending timeout.
     */
    public static ScheduledExecutorService timeoutExecutor;
    /**
     * Only the timeout task sets this. Once it is true, every listener skips its callback so the
     * result is not reported twice.
     */
    public static boolean timedOut;
    /**
     * Each listener sets this before stopping the executor. The timeout task then sees it and
     * reports nothing.
     */
    public static boolean responded;

    /**
     * A null intent reports failure at once, without scheduling anything. Otherwise the method
     * returns right away, and the callback comes later from a listener or from the timeout.
     */
    public static void handleDeepLink(Intent intent, Callback callback) {
        if (intent == null) {
            callback.onResult(false, false, null);
            return;
        }
        timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
        // An AtomicInteger lets the success lambda change a captured local. It stays 0 unless the
        // result carries link data.
        AtomicInteger minAppVersion = new AtomicInteger();
        minAppVersion.set(0);
        JSONObject json = new JSONObject();

        try {
            String journeyId = intent.getStringExtra("journeyId");
            if (journeyId != null) {
                json.put("journeyId", journeyId);
            }
        } catch (JSONException ignored) {
            // do nothing
        }

        h_2 task;
        Bundle extras = intent.getExtras();
        if (extras != null && extras.size() != 0) {
            Set<String> keys = extras.keySet();

            // Nested Bundles become JSON objects, and null inner values are stored as the string
            // "null". Only top-level keys are checked for a dot: "a.b" is skipped, while a copied
            // "journeyId" simply overwrites the value put above. Empty nested bundles are left out
            // entirely.
            for (String key : keys) {
                try {
                    if (extras.get(key) instanceof Bundle) {
                        Bundle bundle = extras.getBundle(key);
                        if (bundle != null && bundle.size() > 0) {
                            JSONObject bundleJson = new JSONObject();

                            for (String bundleKey : bundle.keySet()) {
                                bundleJson.put(bundleKey, bundle.get(bundleKey) != null ? bundle.get(bundleKey) : "null");
                            }
                            if (!key.contains(".")) {
                                json.put(key, bundleJson);
                            }
                        }
                        // This continue keeps a Bundle-valued key from falling through to the
                        // plain put below, even when that bundle was empty or its key had a dot.
                        continue;
                    }

                    if (!key.contains(".")) {
                        json.put(key, extras.get(key) != null ? extras.get(key) : "null");
                    }
                } catch (Exception e) {
                    MessageFormatter.logError("[DynamicLinkHandler] (handleNotificationData) failed to add key to json: ", e,
                            "mce");
                }
            }
        }

        e.g.b.m.d.f_2 dynamicLinks = (e.g.b.m.d.f_2) e.g.b.m.a_2.a();
        // This default task resolves the link from the intent's data string. It is replaced below
        // when the byte extra yields link data.
        task = dynamicLinks.a.a(new j_2(dynamicLinks.b, intent.getDataString()));

        // Link data delivered with the intent is unmarshalled from its parcel bytes
        Parcelable.Creator<e.g.b.m.d.a_2> creator = e.g.b.m.d.a_2.CREATOR;
        byte[] linkDataBytes = intent.getByteArrayExtra("com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        c_2 parcelable;
        if (linkDataBytes == null) {
            parcelable = null;
        } else {
            p.j_2.b(creator);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(linkDataBytes, 0, linkDataBytes.length);
            // The parcel is rewound to position 0 after unmarshalling so that createFromParcel
            // reads from the first byte. recycle then returns the parcel once it has been read.
            parcel.setDataPosition(0);
            parcelable = creator.createFromParcel(parcel);
            parcel.recycle();
        }
        e.g.b.m.d.a_2 linkData = (e.g.b.m.d.a_2) parcelable;
        b dynamicLinkData = null;
        if (linkData != null) {
            dynamicLinkData = new b(linkData);
        }
        if (dynamicLinkData != null) {
            // When parcelled link data exists, a task built directly from that data replaces the
            // lookup task.
            task = p.j_2.d(dynamicLinkData);
        }

        timedOut = false;
        responded = false;
        // If no listener has set responded within 5 seconds, this marks timedOut and reports
        // failure with null JSON.
        timeoutExecutor.schedule(() -> {
            if (!responded) {
                timedOut = true;
                callback.onResult(false, false, null);
            }
        }, 5, TimeUnit.SECONDS);

        task.a((e_2<b>) result -> {
            try {
                responded = true;
                timeoutExecutor.shutdownNow();

                if (result != null) {
                    minAppVersion.set(result.a == null ? 0 : result.a.c);

                    e.g.b.m.d.a_2 dynamicLinkData1 = result.a;
                    Uri deepLink = dynamicLinkData1 != null && dynamicLinkData1.b != null
                            ? Uri.parse(dynamicLinkData1.b) : null;
                    // A missing link is parsed from the literal "null", which has no query. In
                    // that case linkParameters becomes an empty object and deepLink becomes the
                    // string "null".
                    if (deepLink == null) {
                        deepLink = Uri.parse("null");
                    }

                    Set<String> parameters = deepLink.getQueryParameterNames();
                    JSONObject parametersJson = new JSONObject();

                    for (String parameter : parameters) {
                        parametersJson.put(parameter, deepLink.getQueryParameter(parameter));
                    }

                    json.put("linkParameters", parametersJson);
                    json.put("minAppVersion", minAppVersion.get());

                    e.g.b.m.d.a_2 dynamicLinkData2 = result.a;
                    json.put("clickTimestamp",
                            dynamicLinkData2 == null ? 0L : dynamicLinkData2.c());
                    json.put("deepLink", deepLink.toString());

                    // Referral fields are added only when the intent had extras and those extras
                    // contain the referral bundle.
                    if (extras != null) {
                        Bundle referralBundle = extras.getBundle(
                                "com.google.android.gms.appinvite.REFERRAL_BUNDLE");
                        if (referralBundle != null) {
                            json.put("openedFromPlayStore", referralBundle.getBoolean(
                                    "com.google.android.gms.appinvite.OPENED_FROM_PLAY_STORE"));
                            json.put("invitationId", referralBundle.getString(
                                    "com.google.android.gms.appinvite.INVITATION_ID"));
                        }
                    }

                    e.g.b.m.d.a_2 dynamicLinkData3 = result.a;
                    // When there is no link data, an empty Bundle makes the nested scionData
                    // lookups find nothing, so none of the campaign fields are added.
                    Bundle dynamicLinkBundle = dynamicLinkData3 == null ? new Bundle() : dynamicLinkData3.d();
                    if (dynamicLinkBundle != null) {
                        Bundle scionData = dynamicLinkBundle.getBundle("scionData");
                        if (scionData != null) {
                            Bundle appOpenData = scionData.getBundle("dynamic_link_app_open");
                            if (appOpenData != null) {
                                json.put("dynamicLinkAcceptTime",
                                        appOpenData.getLong("dynamic_link_accept_time"));
                                json.put("dynamicLinkName",
                                        appOpenData.getString("dynamic_link_link_name"));
                                json.put("dynamicLinkId",
                                        appOpenData.getString("dynamic_link_link_id"));
                                json.put("campaign", appOpenData.getString("campaign"));
                                json.put("medium", appOpenData.getString("medium"));
                                json.put("source", appOpenData.getString("source"));
                            }
                        }
                    }

                    Log.v("mce", "[DynamicLinkHandler] (handleDeepLink) succeeded to handle " +
                            "deepLinkValues");
                }

                // Success is reported whenever the JSON has any key, including keys copied from
                // the extras. minimumVersionSupported is true only when minAppVersion is strictly
                // greater than 210310301.
                if (!timedOut) {
                    callback.onResult(json.length() > 0, minAppVersion.get() > 210310301, json);
                }
            } catch (Exception e) {
                MessageFormatter.logError("[DynamicLinkHandler] (handleDeepLink) Exception: ", e, "mce");
                if (!timedOut) {
                    callback.onResult(false, minAppVersion.get() > 210310301, null);
                }
            }
        });
        // The cancel and failure listeners behave the same way: each marks responded, stops the
        // timeout and reports failure, unless the timeout has already reported.
        e.g.a.d.n.b cancelListener = () -> {
            responded = true;
            timeoutExecutor.shutdownNow();
            Log.e("mce", "[DynamicLinkHandler] (handleDeepLink) onCancel called");

            if (!timedOut) {
                callback.onResult(false, false, null);
            }
        };

        ((d0) task).a(e.g.a.d.n.j_2.a, cancelListener);
        d_2 failureListener = exception -> {
            responded = true;
            timeoutExecutor.shutdownNow();
            Log.e("mce", "[DynamicLinkHandler] (handleDeepLink) onFailure: " + exception);

            if (!timedOut) {
                callback.onResult(false, false, null);
            }
        };

        ((d0) task).a(e.g.a.d.n.j_2.a, failureListener);
    }

    /**
     * The json argument is null on every failure path and non-null only from the success listener.
     */
    public abstract static class Callback {
        public abstract void onResult(boolean success, boolean minimumVersionSupported,
                                      JSONObject json);
    }
}
