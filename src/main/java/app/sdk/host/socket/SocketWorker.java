package app.sdk.host.socket;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import app.common.util.log.Logger;
import app.sdk.ids.task.ContextAwareTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The socket transport: connects to the outside agent's local socket and carries the same requests
 * and replies as the page bridge, one JSON object per line.
 */
public class SocketWorker extends ContextAwareTask implements Runnable {
    public String agentSocketName = "mceiotraceagent";
    private OutputStream out;

    public SocketWorker(Context context) {
        super(context);
    }

    @Override
    public void run() {
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress(agentSocketName));
            // Any app may bind the name first: only this app, or one signed as it is, is served.
            if (context.getPackageManager().checkSignatures(Process.myUid(), socket.getPeerCredentials().getUid())
                    != PackageManager.SIGNATURE_MATCH) {
                throw new SecurityException("held by another app");
            }
            out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                request(line);
            }
        } catch (Exception e) {
            Logger.error("[SocketWorker] (run) agent socket " + agentSocketName + " closed: " + e);
        }
    }

    @Override
    public synchronized void dispatchToPage(JSONObject reply) {
        try {
            out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            Logger.error("[SocketWorker] (dispatchToPage) failed: " + e);
        }
    }
}
