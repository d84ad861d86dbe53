// Stand-in for the device service's UDeviceService: device service's entry point, which hands out the other interfaces.
package com.usdk.apiservice.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.usdk.apiservice.aidl.pinpad.KAPId;

public interface UDeviceService extends IInterface {
    void register(Bundle param, IBinder client) throws RemoteException;
    void unregister(Bundle param) throws RemoteException;
    void debugLog(Bundle param) throws RemoteException;
    IBinder getDeviceManager() throws RemoteException;
    IBinder getSerialPort(String deviceName) throws RemoteException;
    IBinder getPrinter() throws RemoteException;
    IBinder getMagReader() throws RemoteException;
    IBinder getIndustryMagReader() throws RemoteException;
    IBinder getRFReader(Bundle param) throws RemoteException;
    IBinder getICReader(int driverId, Bundle param) throws RemoteException;
    IBinder getPinpad(KAPId kapId, int keySystem, String deviceName) throws RemoteException;
    IBinder getEMV() throws RemoteException;
    IBinder getLed(Bundle param) throws RemoteException;
    IBinder getBeeper() throws RemoteException;
    IBinder getParamFile(String componentId, String paramId) throws RemoteException;
    IBinder getScanner(int cameraId) throws RemoteException;
    IBinder getSystemStatistics() throws RemoteException;
    IBinder getSystem() throws RemoteException;
    IBinder getTMS() throws RemoteException;
    IBinder getAlgorithm() throws RemoteException;
    IBinder getMifareManager(Bundle param) throws RemoteException;

    abstract class Stub extends android.os.Binder implements UDeviceService {
        /**
         * Only casts, so a binder from another process throws ClassCastException, whereas a
         * generated AIDL stub looks up the local interface and otherwise wraps the binder in a
         * proxy.
         */
        public static UDeviceService asInterface(IBinder b) {
            return (UDeviceService) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
