// Stand-in for the device service's UPrinter: printer interface (only fetched).
package com.usdk.apiservice.aidl.printer;

import android.os.IBinder;
import android.os.IInterface;

public interface UPrinter extends IInterface {
    abstract class Stub extends android.os.Binder implements UPrinter {
        /**
         * Plain cast; generated AIDL stubs wrap remote binders in proxies.
         */
        public static UPrinter asInterface(IBinder b) {
            return (UPrinter) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
