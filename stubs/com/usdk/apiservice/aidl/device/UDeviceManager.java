// Stand-in for the device service's UDeviceManager: device manager interface.
package com.usdk.apiservice.aidl.device;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import java.util.List;

public interface UDeviceManager extends IInterface {
    List<KAPId> getAppKapIdList() throws RemoteException;

    abstract class Stub extends android.os.Binder implements UDeviceManager {
        /**
         * Only casts, whereas generated AIDL code wraps remote binders in a proxy.
         */
        public static UDeviceManager asInterface(IBinder b) {
            return (UDeviceManager) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
