// Stand-in for the device service's UScanner: scanner interface (only fetched).
package com.usdk.apiservice.aidl.scanner;

import android.os.IBinder;
import android.os.IInterface;

public interface UScanner extends IInterface {
    abstract class Stub extends android.os.Binder implements UScanner {
        /**
         * Plain cast; generated AIDL stubs wrap remote binders in proxies.
         */
        public static UScanner asInterface(IBinder b) {
            return (UScanner) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
