// Stand-in for the terminal device service's UScanner (the scanner interface (only fetched)): the AIDL shape its callers use.
package com.usdk.apiservice.aidl.scanner;

import android.os.IBinder;
import android.os.IInterface;

public interface UScanner extends IInterface {
    abstract class Stub extends android.os.Binder implements UScanner {
        public static UScanner asInterface(IBinder b) {
            return (UScanner) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
