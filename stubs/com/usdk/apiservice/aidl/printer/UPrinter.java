// Stand-in for the terminal device service's UPrinter (the printer interface (only fetched)): the AIDL shape its callers use.
package com.usdk.apiservice.aidl.printer;

import android.os.IBinder;
import android.os.IInterface;

public interface UPrinter extends IInterface {
    abstract class Stub extends android.os.Binder implements UPrinter {
        public static UPrinter asInterface(IBinder b) {
            return (UPrinter) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
