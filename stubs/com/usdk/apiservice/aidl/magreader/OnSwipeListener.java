// Stand-in for the device service's OnSwipeListener: magnetic reader's swipe callback.
package com.usdk.apiservice.aidl.magreader;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OnSwipeListener extends IInterface {
    void onSuccess(Bundle track) throws RemoteException;
    void onError(int error) throws RemoteException;
    void onTimeout() throws RemoteException;

    abstract class Stub extends android.os.Binder implements OnSwipeListener {
        public static OnSwipeListener asInterface(IBinder b) {
            // Unlike AIDL's Stub, no Proxy: remote binders throw ClassCastException.
            return (OnSwipeListener) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
