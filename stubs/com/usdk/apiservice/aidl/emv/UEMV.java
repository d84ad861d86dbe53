// Stand-in for the device service's UEMV: EMV kernel interface.
package com.usdk.apiservice.aidl.emv;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface UEMV extends IInterface {
    void startEMV(Bundle param, EMVEventHandler handler) throws RemoteException;
    void stopEMV() throws RemoteException;
    void searchCard(Bundle param, int timeout, SearchCardListener listener) throws RemoteException;
    void stopSearch() throws RemoteException;
    void halt() throws RemoteException;
    void respondCard() throws RemoteException;
    void responseEvent(String tlvList) throws RemoteException;
    int manageAID(int action, String aid, boolean partSlt) throws RemoteException;
    int manageAIDEx(int action, String aid, boolean partSlt, int kernelId) throws RemoteException;
    int manageRecCert(int action, RecoverCert cert) throws RemoteException;
    int setTLVList(int kernelId, String tlvList) throws RemoteException;
    int setDOL(int type, String dol) throws RemoteException;
    int setCAPubKey(CAPublicKey key) throws RemoteException;
    String getTLV(String tag) throws RemoteException;

    abstract class Stub extends android.os.Binder implements UEMV {
        public static UEMV asInterface(IBinder b) {
            // Unlike AIDL's generated Stub, which returns a Proxy for a remote binder, this only
            // casts, so remote binders throw ClassCastException.
            return (UEMV) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
