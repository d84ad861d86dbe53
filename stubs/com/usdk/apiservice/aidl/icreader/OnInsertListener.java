// Stand-in for the device service's OnInsertListener: contact reader's insertion callback.
package com.usdk.apiservice.aidl.icreader;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OnInsertListener extends IInterface {
    void onCardInsert() throws RemoteException;
    void onFail(int error) throws RemoteException;

    abstract class Stub extends android.os.Binder implements OnInsertListener {
        public static OnInsertListener asInterface(IBinder b) {
            // Unlike AIDL's Stub, no Proxy: remote binders throw ClassCastException.
            return (OnInsertListener) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
