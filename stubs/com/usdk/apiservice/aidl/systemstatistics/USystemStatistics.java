// Stand-in for the device service's USystemStatistics: system statistics interface (only fetched).
package com.usdk.apiservice.aidl.systemstatistics;

import android.os.IBinder;
import android.os.IInterface;

public interface USystemStatistics extends IInterface {
    abstract class Stub extends android.os.Binder implements USystemStatistics {
        /**
         * Plain cast; generated AIDL stubs wrap remote binders in proxies.
         */
        public static USystemStatistics asInterface(IBinder b) {
            return (USystemStatistics) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
