/*
 * Starts the SDK activity for a flow, packing the options, optional input JSON and socket name
 * into intent extras. Results reported through the per-launch promise are forwarded to the static
 * shared promise, which the returned handle also carries. If an activity instance already exists,
 * it reads the same extras and reloads its web view before the start request.
 */
package app.flow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dortatix.sdk.AppActivity;

import app.common.util.log.Logger;

import org.json.JSONObject;

public class FlowLauncher {
    /**
     * Because this is static, every launch routes results here, and whoever sets its callback
     * receives them.
     */
    public static CallbackPromise sharedPromise = new CallbackPromise();

    public static FlowHandle launch(Context context, FlowOptions options, JSONObject input, JSONObject agentConfig) {
        final CallbackPromise cbPromise = new CallbackPromise();
        cbPromise.setCallback(new JsonListener() {
            @Override
            public void onResult(final JSONObject result) {
                sharedPromise.dispatch(result);
            }
        });

        Intent intent = new Intent(context, AppActivity.class);
        Bundle bundle = new Bundle();

        // a missing config or key leaves the socket name unset
        String agentSocketName = null;
        try {
            agentSocketName = agentConfig.getString("agentSocketName");
        } catch (Exception ignored) { };

        if (agentSocketName != null) {
            bundle.putString("agentSocketName", agentSocketName);
        }
        bundle.putSerializable("promise", cbPromise);
        bundle.putSerializable("options", options);
        if (input != null) {
            // JSONObject is not Serializable, so its text form is stored.
            bundle.putSerializable("flowInput", input.toString());
        }

        intent.putExtras(bundle);

        if (AppActivity.instance != null) {
            AppActivity.instance.readExtras(bundle);
            AppActivity.instance.updateHeaderColor();
            AppActivity.instance.finishAfterPromise();
            AppActivity.instance.webView.setFlowInput(AppActivity.instance.flowInput);
            AppActivity.instance.webView.reload();
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("[mceSDK] (execute) failed to startActivity, Exception " + e);
            // Starting from a non-activity context needs a new task, so retry once with that flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return new FlowHandle(sharedPromise, context);
    }
}
