// Stand-in for the device service's UParamFile: parameter file interface.
package com.usdk.apiservice.aidl.paramfile;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface UParamFile extends IInterface {
    boolean isExists() throws RemoteException;
    String getString(String name, String defValue) throws RemoteException;

    abstract class Stub extends android.os.Binder implements UParamFile {
        public static UParamFile asInterface(IBinder b) {
            // Unlike AIDL's Stub, no Proxy: remote binders throw ClassCastException.
            return (UParamFile) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
