// Stand-in for the device service's UICCpuReader: contact chip reader interface.
package com.usdk.apiservice.aidl.icreader;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;

public interface UICCpuReader extends IInterface {
    int initModule(int voltage, int powerMode) throws RemoteException;
    int powerUp(BytesValue atr, IntValue protocol) throws RemoteException;
    int powerDown() throws RemoteException;
    ApduResponse exchangeApdu(byte[] apdu) throws RemoteException;
    boolean isCardIn() throws RemoteException;
    void searchCard(OnInsertListener listener) throws RemoteException;
    void stopSearch() throws RemoteException;

    abstract class Stub extends android.os.Binder implements UICCpuReader {
        public static UICCpuReader asInterface(IBinder b) {
            // Unlike AIDL's Stub, which wraps a remote binder in a Proxy, this throws
            // ClassCastException.
            return (UICCpuReader) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
