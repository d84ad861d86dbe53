// Stand-in for the device service's UProcess: process interface (only fetched).
package com.usdk.apiservice.aidl.system.process;

import android.os.IBinder;
import android.os.IInterface;

public interface UProcess extends IInterface {
    abstract class Stub extends android.os.Binder implements UProcess {
        /**
         * Plain cast; generated AIDL stubs wrap remote binders in proxies.
         */
        public static UProcess asInterface(IBinder b) {
            return (UProcess) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
