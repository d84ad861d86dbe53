// Stand-in for the device service's EMVEventHandler: EMV kernel's event callback.
package com.usdk.apiservice.aidl.emv;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

public interface EMVEventHandler extends IInterface {
    void onInitEMV() throws RemoteException;
    void onWaitCard(int flag) throws RemoteException;
    void onCardChecked(int cardType) throws RemoteException;
    void onAppSelect(boolean reselect, List<CandidateAID> list) throws RemoteException;
    void onFinalSelect(FinalData data) throws RemoteException;
    void onReadRecord(CardRecord record) throws RemoteException;
    void onCardHolderVerify(CVMMethod cvm) throws RemoteException;
    void onOnlineProcess(TransData data) throws RemoteException;
    void onEndProcess(int result, TransData data) throws RemoteException;
    void onVerifyOfflinePin(int flag, byte[] pin, CAPublicKey key, OfflinePinVerifyResult result) throws RemoteException;
    void onObtainData(int command, byte[] data) throws RemoteException;
    void onSendOut(int command, byte[] data) throws RemoteException;

    abstract class Stub extends android.os.Binder implements EMVEventHandler {
        /**
         * Only casts, so a handler binder from another process throws ClassCastException, whereas
         * generated AIDL code wraps it in a proxy.
         */
        public static EMVEventHandler asInterface(IBinder b) {
            return (EMVEventHandler) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
