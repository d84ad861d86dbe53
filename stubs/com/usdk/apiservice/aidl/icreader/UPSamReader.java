// Stand-in for the device service's UPSamReader: SAM reader interface.
package com.usdk.apiservice.aidl.icreader;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;

public interface UPSamReader extends IInterface {
    int initModule(int voltage, int powerMode) throws RemoteException;
    int powerUp(BytesValue atr, IntValue protocol) throws RemoteException;
    int powerDown() throws RemoteException;
    ApduResponse exchangeApdu(byte[] apdu) throws RemoteException;

    abstract class Stub extends android.os.Binder implements UPSamReader {
        public static UPSamReader asInterface(IBinder b) {
            // Unlike AIDL's Stub, no Proxy here: remote binders throw ClassCastException.
            return (UPSamReader) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
