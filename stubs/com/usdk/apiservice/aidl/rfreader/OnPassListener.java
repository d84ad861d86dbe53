// Stand-in for the device service's OnPassListener: contactless reader's card callback.
package com.usdk.apiservice.aidl.rfreader;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OnPassListener extends IInterface {
    void onCardPass(int cardType) throws RemoteException;
    void onFail(int error) throws RemoteException;

    abstract class Stub extends android.os.Binder implements OnPassListener {
        public static OnPassListener asInterface(IBinder b) {
            // Unlike AIDL's Stub, no Proxy: remote binders throw ClassCastException.
            return (OnPassListener) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
