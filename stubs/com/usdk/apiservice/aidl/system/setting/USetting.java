// Stand-in for the device service's USetting: settings interface (only fetched).
package com.usdk.apiservice.aidl.system.setting;

import android.os.IBinder;
import android.os.IInterface;

public interface USetting extends IInterface {
    abstract class Stub extends android.os.Binder implements USetting {
        /**
         * Plain cast; generated AIDL stubs wrap remote binders in proxies.
         */
        public static USetting asInterface(IBinder b) {
            return (USetting) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
