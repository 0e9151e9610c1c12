import com.dortatix.framework.kernel.ServiceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testing.Phone;
import testing.PhoneParts;
import testing.WifiP2pShadow;

/**
 * The start command (see README): runs the app in Robolectric as a phone would and prints what it
 * reports. -Drequests=FILE sends each line of FILE (one page request each) through the bridge;
 * -Dscreens=DIR saves each screen that the app opens as a PNG; -Dwait=SECONDS is how long a
 * request may run before the next one is sent (default 5); -Dserver=DIR is the folder of the
 * servers' stand-in's state (default a temporary one). The phone has a real phone's parts
 * (testing.PhoneParts).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {WifiP2pShadow.class, PhoneParts.Bavaria.class, PhoneParts.ActiveMicrophone.class, PhoneParts.LegacyCamera.class,
        PhoneParts.Camera2Device.class, PhoneParts.StatsByUid.class})
public class StartApp {

    @Test
    public void run() throws Exception {
        String screens = System.getProperty("screens");
        String server = System.getProperty("server");
        int[] n = {0};
        Phone phone = Phone.start(System.out::println, screen -> {
            if (screens != null) {
                System.out.println("screen: " + Phone.screenshot(screen, new File(screens, String.format("%02d-%s.png", ++n[0], screen.getClass().getSimpleName()))));
            }
        }, server == null ? null : new File(server));
        phone.until(() -> ServiceManager.getInstance() != null);
        ServiceManager.getInstance().monitor().onEvent(change -> {
            org.json.JSONObject json = (org.json.JSONObject) change;
            if ("change".equals(json.optString("name"))) {
                System.out.println("app: service " + json.optString("service") + " " + json.optString("changedTo"));
            }
        });
        phone.waitForBoot();
        phone.until(() -> false, 1000);
        long wait = Long.getLong("wait", 5) * 1000;
        String requests = System.getProperty("requests");
        for (String line : requests == null ? new String[0] : Files.readAllLines(new File(requests).toPath()).toArray(new String[0])) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("request: " + line);
            Phone.Call call = phone.send(line);
            phone.until(() -> call.end != null, wait);
        }
        phone.until(() -> phone.calls.values().stream().allMatch(c -> c.end != null), wait);
    }
}
