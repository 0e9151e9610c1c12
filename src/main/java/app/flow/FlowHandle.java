/*
 * Queues intents until a local "sdkDidLoad" broadcast arrives, then re-broadcasts them in queue
 * order through the local manager and stops listening. The receiver is registered in the
 * constructor, so listening starts as soon as a handle exists.
 */
package app.flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class FlowHandle {
    /**
     * The launcher passes its static shared promise here, not the per-launch one.
     */
    public CallbackPromise promise;
    public ArrayList<Intent> pendingIntents;
    public Context context;
    public Boolean sdkLoaded;
    public BroadcastReceiver sdkLoadReceiver;

    public FlowHandle(
            CallbackPromise promise,
            Context context
    ) {
        this.promise = promise;
        this.context = context;
        Boolean.valueOf(false);
        this.pendingIntents = new ArrayList<>();
        // once the SDK reports it has loaded, flush the queued broadcasts
        this.sdkLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sdkLoaded = true;

                for (int i = 0; i < pendingIntents.size(); i++) {
                    Intent pendingIntent = pendingIntents.get(i);
                    LocalBroadcastManager.getInstance(FlowHandle.this.context).sendBroadcast(pendingIntent);
                }

                // Clearing after the loop keeps each queued intent from being sent twice, and
                // unregistering means only the first load signal triggers a flush.
                pendingIntents.clear();
                LocalBroadcastManager.getInstance(FlowHandle.this.context).unregisterReceiver(this);
            }
        };
        LocalBroadcastManager.getInstance(this.context).registerReceiver(
                this.sdkLoadReceiver, new IntentFilter("sdkDidLoad")
        );
    }
}
