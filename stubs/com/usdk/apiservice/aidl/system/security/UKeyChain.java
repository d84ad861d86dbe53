// Stand-in for the terminal device service's UKeyChain (the key chain interface (only fetched)): the AIDL shape its callers use.
package com.usdk.apiservice.aidl.system.security;

import android.os.IBinder;
import android.os.IInterface;

public interface UKeyChain extends IInterface {
    abstract class Stub extends android.os.Binder implements UKeyChain {
        public static UKeyChain asInterface(IBinder b) {
            return (UKeyChain) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
