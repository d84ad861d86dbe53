// Stand-in for the terminal device service's UProcess (the process interface (only fetched)): the AIDL shape its callers use.
package com.usdk.apiservice.aidl.system.process;

import android.os.IBinder;
import android.os.IInterface;

public interface UProcess extends IInterface {
    abstract class Stub extends android.os.Binder implements UProcess {
        public static UProcess asInterface(IBinder b) {
            return (UProcess) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
