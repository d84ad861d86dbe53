// Stand-in for the terminal device service's UAlgorithm (the algorithm interface (only fetched)): the AIDL shape its callers use.
package com.usdk.apiservice.aidl.algorithm;

import android.os.IBinder;
import android.os.IInterface;

public interface UAlgorithm extends IInterface {
    abstract class Stub extends android.os.Binder implements UAlgorithm {
        public static UAlgorithm asInterface(IBinder b) {
            return (UAlgorithm) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
