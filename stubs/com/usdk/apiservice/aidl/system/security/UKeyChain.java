// Stand-in for the device service's UKeyChain: key chain interface (only fetched).
package com.usdk.apiservice.aidl.system.security;

import android.os.IBinder;
import android.os.IInterface;

public interface UKeyChain extends IInterface {
    abstract class Stub extends android.os.Binder implements UKeyChain {
        /**
         * Plain cast; generated AIDL stubs wrap remote binders in proxies.
         */
        public static UKeyChain asInterface(IBinder b) {
            return (UKeyChain) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
