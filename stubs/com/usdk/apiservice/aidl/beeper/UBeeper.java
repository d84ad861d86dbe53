// Stand-in for the device service's UBeeper: beeper interface (only fetched).
package com.usdk.apiservice.aidl.beeper;

import android.os.IBinder;
import android.os.IInterface;

public interface UBeeper extends IInterface {
    abstract class Stub extends android.os.Binder implements UBeeper {
        /**
         * Plain cast, with no proxy for a foreign binder.
         */
        public static UBeeper asInterface(IBinder b) {
            return (UBeeper) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
