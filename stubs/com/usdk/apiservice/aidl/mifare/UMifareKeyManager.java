// Stand-in for the device service's UMifareKeyManager: Mifare key manager interface (only fetched).
package com.usdk.apiservice.aidl.mifare;

import android.os.IBinder;
import android.os.IInterface;

public interface UMifareKeyManager extends IInterface {
    abstract class Stub extends android.os.Binder implements UMifareKeyManager {
        /**
         * Plain cast; generated AIDL stubs wrap remote binders in proxies.
         */
        public static UMifareKeyManager asInterface(IBinder b) {
            return (UMifareKeyManager) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
