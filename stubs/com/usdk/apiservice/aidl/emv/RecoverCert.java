// Stand-in for the device service's RecoverCert: revoked issuer certificate handed to the EMV kernel.
package com.usdk.apiservice.aidl.emv;

public class RecoverCert {
    private byte index;
    private byte[] rID;
    private byte[] sN;

    public void setIndex(byte index) {
        this.index = index;
    }

    public void setRID(byte[] rID) {
        this.rID = rID;
    }

    public void setSN(byte[] sN) {
        this.sN = sN;
    }
}
