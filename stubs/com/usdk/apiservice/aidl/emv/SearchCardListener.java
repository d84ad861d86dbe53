// Stand-in for the device service's SearchCardListener: EMV kernel's card search callback.
package com.usdk.apiservice.aidl.emv;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface SearchCardListener extends IInterface {
    void onCardSwiped(Bundle track) throws RemoteException;
    void onCardInsert() throws RemoteException;
    void onCardPass(int cardType) throws RemoteException;
    void onTimeout() throws RemoteException;
    void onError(int error, String message) throws RemoteException;

    abstract class Stub extends android.os.Binder implements SearchCardListener {
        public static SearchCardListener asInterface(IBinder b) {
            // Unlike AIDL's Stub, no Proxy here: a remote binder throws ClassCastException.
            return (SearchCardListener) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
