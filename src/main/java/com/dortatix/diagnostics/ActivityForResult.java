/*
 * Runs a target intent for a result from inside its own activity and hands the result to a
 * callback. The static startActivityForResult stores the callback in a shared map under a new
 * request code, then launches this activity in a new task with the intent and code as extras.
 * onCreate reads the extras, registers a local cancel receiver and starts the target intent. If no
 * activity can handle the intent, it reports ACTIVITY_NOT_FOUND instead. onActivityResult removes
 * and runs the matching callback, then finishes. cancel() broadcasts a code so that the instance
 * serving that code finishes early.
 */
package com.dortatix.diagnostics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.common.util.log.Logger;

import java.util.HashMap;
import java.util.List;

/**
 * Utility to start an activity for result.
 */
public class ActivityForResult extends AppCompatActivity {
    public static final String EXTRA_INTENT = "ActivityForResult.extra.intent";
    public static final String EXTRA_REQUEST_CODE = "ActivityForResult.extra.requestCode";
    public static final String EXTRA_OPTIONS = "ActivityForResult.extra.options";

    public static final String ACTION_CANCEL_ACTIVITY = "ActivityForResult.action.cancel";

    public static final int ACTIVITY_NOT_FOUND = -2;

    public static abstract class ActivityResultRunnable {
        public abstract void run(int resultCode, Intent data);
    }

    /**
     * Shared by all instances and keyed by request code. An entry is removed only when
     * onActivityResult finds it.
     */
    public static final HashMap<Integer, ActivityResultRunnable> mContextMap = new HashMap<>();
    /**
     * Pre-incremented before each use, so the first request code is 1, the next 2, and so on.
     */
    public static int globalContext = 0;

    /**
     * The request code served by this instance. It stays 0 until onCreate reads it from the
     * extras.
     */
    public int mContext = 0;

    public final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int requestCode;
            Bundle extras = intent.getExtras();
            if(extras == null){
                return;
            }
            requestCode = extras.getInt(EXTRA_REQUEST_CODE, 0 /* default not expected id */);
            // A missing extra reads as 0. The requestCode > 0 check means such a broadcast never
            // finishes an instance, including one whose mContext is still 0.
            if(requestCode > 0 && requestCode == mContext) {
                finish();
            }
        }
    };

    public static void cancel(Context context, int requestCode) {
        Intent cancelIntent = new Intent(ACTION_CANCEL_ACTIVITY);
        cancelIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(cancelIntent);
    }

    private boolean isActivityExists(Intent intent) {
        PackageManager pckManager = getPackageManager();
        List<ResolveInfo> activityInfo = null;
        activityInfo = pckManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Only activities that accept the default category count.
        return activityInfo.size() > 0;
    }

    public static boolean isIntentWorks(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // A null intent yields false without querying the package manager.
        boolean isIntentSafe = intent != null && (packageManager.resolveActivity(intent, 0) != null);
        return isIntentSafe;
    }

    public static int startActivityForResult(Context context, Intent intent, ActivityResultRunnable runnable) {
        int requestCode = ++globalContext;      // force request addr uniqueness
        mContextMap.put(requestCode, runnable);
        Intent forwardIntent = new Intent(context.getApplicationContext(), ActivityForResult.class);
        forwardIntent.putExtra(EXTRA_INTENT, intent);
        forwardIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        // The launch uses the application context, which is not an activity, so the new-task flag
        // is needed to start an activity from it.
        forwardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(forwardIntent);
        return requestCode;
    }

    public static int startActivityForResult(Context context, Intent intent, Integer requestCode, ActivityResultRunnable runnable) {
        // The caller's requestCode is overwritten here, so this overload behaves like the
        // three-argument one.
        requestCode = ++globalContext;      // force request addr uniqueness
        mContextMap.put(requestCode, runnable);
        Intent forwardIntent = new Intent(context.getApplicationContext(), ActivityForResult.class);
        forwardIntent.putExtra(EXTRA_INTENT, intent);
        forwardIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        forwardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(forwardIntent);
        return requestCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the one this instance passed to startActivityForResult in onCreate,
        // which is the same key the static method stored.
        ActivityResultRunnable runnable = mContextMap.get(requestCode);
        if(runnable == null) {
            finish();
            return;
        }
        // The entry is removed before the callback runs, so a throwing callback leaves no entry
        // behind.
        mContextMap.remove(requestCode);
        try {
            runnable.run(resultCode, data);
        }
        catch (Exception ex) {
            // A callback exception is only logged, so finish() below still runs.
            Logger.error("[ActivityForResult] (onActivityResult) Exception: " + ex);
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_for_result);

        // read extra: use requestCode as extra so we can receive multi requests
        Bundle extras = getIntent().getExtras();
        Intent intent = extras.getParcelable(EXTRA_INTENT);
        mContext = extras.getInt(EXTRA_REQUEST_CODE, 0  /* default not expected id */);
        // Copies the request code into the target intent's extras.
        intent.putExtra(EXTRA_REQUEST_CODE, mContext);
        LocalBroadcastManager.getInstance(this).registerReceiver(mCancelReceiver, new IntentFilter(ACTION_CANCEL_ACTIVITY));


        if(savedInstanceState != null){
            // Recreated while waiting: the pending result is still delivered to this activity.
        }
        else if(isActivityExists(intent)){
            startActivityForResult(intent, mContext);
        }
        else{
            // When nothing resolves the intent, it reports -2 with null data through the normal
            // result path. The callback then runs and the activity finishes.
            onActivityResult(mContext, ACTIVITY_NOT_FOUND, null);
        }

    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCancelReceiver);
        super.onDestroy();
    }

}
