// Stand-in for the device service's UAlgorithm: algorithm interface (only fetched).
package com.usdk.apiservice.aidl.algorithm;

import android.os.IBinder;
import android.os.IInterface;

public interface UAlgorithm extends IInterface {
    abstract class Stub extends android.os.Binder implements UAlgorithm {
        /**
         * Plain cast, with no proxy for a foreign binder.
         */
        public static UAlgorithm asInterface(IBinder b) {
            return (UAlgorithm) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
