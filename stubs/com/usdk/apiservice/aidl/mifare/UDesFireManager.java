// Stand-in for the terminal device service's UDesFireManager (the DESFire manager interface (only fetched)): the AIDL shape its callers use.
package com.usdk.apiservice.aidl.mifare;

import android.os.IBinder;
import android.os.IInterface;

public interface UDesFireManager extends IInterface {
    abstract class Stub extends android.os.Binder implements UDesFireManager {
        public static UDesFireManager asInterface(IBinder b) {
            return (UDesFireManager) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
