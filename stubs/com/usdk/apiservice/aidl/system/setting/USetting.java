// Stand-in for the terminal device service's USetting (the settings interface (only fetched)): the AIDL shape its callers use.
package com.usdk.apiservice.aidl.system.setting;

import android.os.IBinder;
import android.os.IInterface;

public interface USetting extends IInterface {
    abstract class Stub extends android.os.Binder implements USetting {
        public static USetting asInterface(IBinder b) {
            return (USetting) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
