// Stand-in for the device service's USerialPort: serial port interface (only fetched).
package com.usdk.apiservice.aidl.serialport;

import android.os.IBinder;
import android.os.IInterface;

public interface USerialPort extends IInterface {
    abstract class Stub extends android.os.Binder implements USerialPort {
        /**
         * Plain cast; generated AIDL stubs wrap remote binders in proxies.
         */
        public static USerialPort asInterface(IBinder b) {
            return (USerialPort) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
