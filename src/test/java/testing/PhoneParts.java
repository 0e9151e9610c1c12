package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * The parts of a phone that Robolectric leaves out. The start command's phone has all of them
 * ({@link #equip}); a test adds those it needs. The shadows among them are in the start's
 * shadow list.
 */
public final class PhoneParts {
    private PhoneParts() {
    }

    /**
     * Gives the phone, before the app starts, every part: each permission that the manifest asks
     * for granted.
     */
    static PhoneParts equip(Application app) throws Exception {
        PhoneParts parts = new PhoneParts();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        return parts;
    }
}
