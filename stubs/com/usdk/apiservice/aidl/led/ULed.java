// Stand-in for the device service's ULed: LED interface.
package com.usdk.apiservice.aidl.led;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ULed extends IInterface {
    void turnOn(int led) throws RemoteException;
    void turnOff(int led) throws RemoteException;

    abstract class Stub extends android.os.Binder implements ULed {
        public static ULed asInterface(IBinder b) {
            // Unlike AIDL's Stub, no Proxy: remote binders throw ClassCastException.
            return (ULed) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
