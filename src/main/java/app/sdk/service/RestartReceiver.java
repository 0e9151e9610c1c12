package app.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Brings back the activity whose class name the "RestartMe" broadcast carries in its "Activity"
 * extra, for a test that had to leave the screen.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String activityName = intent.getStringExtra("Activity");
        if (activityName == null) {
            return;
        }
        Intent restart = new Intent().setClassName(context, activityName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(restart);
    }
}
