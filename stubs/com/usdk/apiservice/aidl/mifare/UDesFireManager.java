// Stand-in for the device service's UDesFireManager: DESFire manager interface (only fetched).
package com.usdk.apiservice.aidl.mifare;

import android.os.IBinder;
import android.os.IInterface;

public interface UDesFireManager extends IInterface {
    abstract class Stub extends android.os.Binder implements UDesFireManager {
        /**
         * Plain cast; generated AIDL stubs wrap remote binders in proxies.
         */
        public static UDesFireManager asInterface(IBinder b) {
            return (UDesFireManager) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
