// Stand-in for the device service's UStorage: storage interface (only fetched).
package com.usdk.apiservice.aidl.system.storage;

import android.os.IBinder;
import android.os.IInterface;

public interface UStorage extends IInterface {
    abstract class Stub extends android.os.Binder implements UStorage {
        /**
         * Plain cast; generated AIDL stubs wrap remote binders in proxies.
         */
        public static UStorage asInterface(IBinder b) {
            return (UStorage) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
