// Stand-in for the terminal device service's UMifareKeyManager (the Mifare key manager interface (only fetched)): the AIDL shape its callers use.
package com.usdk.apiservice.aidl.mifare;

import android.os.IBinder;
import android.os.IInterface;

public interface UMifareKeyManager extends IInterface {
    abstract class Stub extends android.os.Binder implements UMifareKeyManager {
        public static UMifareKeyManager asInterface(IBinder b) {
            return (UMifareKeyManager) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
