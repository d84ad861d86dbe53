// Stand-in for the device service's UTMS: TMS interface (only fetched).
package com.usdk.apiservice.aidl.tms;

import android.os.IBinder;
import android.os.IInterface;

public interface UTMS extends IInterface {
    abstract class Stub extends android.os.Binder implements UTMS {
        /**
         * Plain cast; generated AIDL stubs wrap remote binders in proxies.
         */
        public static UTMS asInterface(IBinder b) {
            return (UTMS) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
