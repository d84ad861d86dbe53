// Stand-in for the terminal device service's USystemStatistics (the system statistics interface (only fetched)): the AIDL shape its callers use.
package com.usdk.apiservice.aidl.systemstatistics;

import android.os.IBinder;
import android.os.IInterface;

public interface USystemStatistics extends IInterface {
    abstract class Stub extends android.os.Binder implements USystemStatistics {
        public static USystemStatistics asInterface(IBinder b) {
            return (USystemStatistics) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
