// Stand-in for the device service's UMagReader: magnetic stripe reader interface.
package com.usdk.apiservice.aidl.magreader;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface UMagReader extends IInterface {
    void setTrackType(int type) throws RemoteException;
    void enableTrack(int tracks) throws RemoteException;
    void retainControlChar(boolean retain) throws RemoteException;
    void setLRCCheckEnabled(boolean enabled) throws RemoteException;
    void setTrackStatesChecked(boolean checked) throws RemoteException;
    void searchCard(int timeout, OnSwipeListener listener) throws RemoteException;
    void stopSearch() throws RemoteException;

    abstract class Stub extends android.os.Binder implements UMagReader {
        public static UMagReader asInterface(IBinder b) {
            // Unlike AIDL's Stub, which wraps a remote binder in a Proxy, this throws
            // ClassCastException.
            return (UMagReader) b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
