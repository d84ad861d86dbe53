// Stand-in for the device service's OnPinEntryListener: pinpad's PIN entry callback.
package com.usdk.apiservice.aidl.pinpad;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OnPinEntryListener extends IInterface {
    void onInput(int len, int key) throws RemoteException;
    void onConfirm(byte[] pinBlock, boolean isNonePin) throws RemoteException;
    void onCancel() throws RemoteException;
    void onError(int error) throws RemoteException;

    abstract class Stub extends android.os.Binder implements OnPinEntryListener {
        public static OnPinEntryListener asInterface(IBinder b) {
            // Unlike AIDL's Stub, no Proxy here: remote binders throw ClassCastException.
            return (OnPinEntryListener) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
