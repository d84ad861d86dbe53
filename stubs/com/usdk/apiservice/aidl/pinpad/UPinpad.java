// Stand-in for the device service's UPinpad: pinpad interface (keys, PIN entry, DES).
package com.usdk.apiservice.aidl.pinpad;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface UPinpad extends IInterface {
    /** PIN entry errors: empty entry with no bypass, PIN length out of limits, key missing, no EMV transaction for an offline PIN. */
    int ERROR_BYPASS = 0xA1;
    int ERROR_LENGTH = 0xA2;
    int ERROR_NO_KEY = 0xA3;
    int ERROR_NO_EMV = 0xA4;

    boolean open() throws RemoteException;
    boolean close() throws RemoteException;
    boolean isKeyExist(int keyId) throws RemoteException;
    boolean loadWorkKey(int keyType, int masterKeyId, int workKeyId, byte[] encryptedKey) throws RemoteException;
    void startPinEntry(int keyId, Bundle param, OnPinEntryListener listener) throws RemoteException;
    void startOfflinePinEntry(Bundle param, OnPinEntryListener listener) throws RemoteException;
    void stopPinEntry() throws RemoteException;
    byte[] calculateDes(int keyId, byte[] data) throws RemoteException;
    byte[] getDukptKsn(int keyId) throws RemoteException;

    abstract class Stub extends android.os.Binder implements UPinpad {
        /**
         * Plain cast, so a binder from another process throws ClassCastException; generated AIDL
         * stubs wrap it in a proxy.
         */
        public static UPinpad asInterface(IBinder b) {
            return (UPinpad) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
