// Stand-in for the device service's URFReader: contactless reader interface.
package com.usdk.apiservice.aidl.rfreader;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;

public interface URFReader extends IInterface {
    /** onFail code of a search ended by stopSearch. */
    int ERROR_STOPPED = 0xE2;

    void searchCard(OnPassListener listener) throws RemoteException;
    void stopSearch() throws RemoteException;
    int activate(int cardType, BytesValue response) throws RemoteException;
    ApduResponse exchangeApdu(byte[] apdu) throws RemoteException;
    void halt() throws RemoteException;

    abstract class Stub extends android.os.Binder implements URFReader {
        public static URFReader asInterface(IBinder b) {
            // Unlike AIDL's Stub, which wraps a remote binder in a Proxy, this throws
            // ClassCastException.
            return (URFReader) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
