// Stand-in for the device service's UUsb: USB interface (only fetched).
package com.usdk.apiservice.aidl.system.usb;

import android.os.IBinder;
import android.os.IInterface;

public interface UUsb extends IInterface {
    abstract class Stub extends android.os.Binder implements UUsb {
        /**
         * Plain cast; generated AIDL stubs wrap remote binders in proxies.
         */
        public static UUsb asInterface(IBinder b) {
            return (UUsb) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
