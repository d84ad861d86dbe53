// Stand-in for the device service's USystem: system interface, a gateway to the system sub-interfaces.
package com.usdk.apiservice.aidl.system;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface USystem extends IInterface {
    IBinder getUsb() throws RemoteException;
    IBinder getKeyChain() throws RemoteException;
    IBinder getProcess() throws RemoteException;
    IBinder getSetting() throws RemoteException;
    IBinder getStorage() throws RemoteException;

    abstract class Stub extends android.os.Binder implements USystem {
        public static USystem asInterface(IBinder b) {
            // Unlike AIDL's Stub, no Proxy here: remote binders throw ClassCastException.
            return (USystem) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
