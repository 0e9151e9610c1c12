package aidl.storage.mount;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the platform's hidden mount service interface (android.os.storage.IMountService),
 * gone since Android 8 and absent from android-all. Only a binder that answers this interface
 * locally yields one; any other binder, and the missing "mount" service, yield null, as the
 * generated interface does without a service behind it.
 */
public interface MountService extends IInterface {
    String DESCRIPTOR = "android.os.storage.IMountService";

    String getVolumeState(String mountPoint) throws android.os.RemoteException;

    abstract class Stub {
        public static MountService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof MountService ? (MountService) local : null;
        }
    }
}
