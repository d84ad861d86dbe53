// Stand-in for the terminal device service's OnInsertListener (the contact reader's insertion callback): the AIDL shape its callers use.
package com.usdk.apiservice.aidl.icreader;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OnInsertListener extends IInterface {
    void onCardInsert() throws RemoteException;
    void onFail(int error) throws RemoteException;

    abstract class Stub extends android.os.Binder implements OnInsertListener {
        public static OnInsertListener asInterface(IBinder b) {
            return (OnInsertListener) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
