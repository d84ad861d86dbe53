// Stand-in for the terminal device service's RecoverCert (a revoked issuer certificate handed to the EMV kernel): the members its callers use.
package com.usdk.apiservice.aidl.emv;

public class RecoverCert {
    private byte index;
    private byte[] rID;
    private byte[] sN;

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public byte[] getRID() {
        return rID;
    }

    public void setRID(byte[] rID) {
        this.rID = rID;
    }

    public byte[] getSN() {
        return sN;
    }

    public void setSN(byte[] sN) {
        this.sN = sN;
    }
}
