// Stand-in for the terminal device service's FinalData (the EMV kernel's final-selection report): the members its callers use.
package com.usdk.apiservice.aidl.emv;

public class FinalData {
    private byte[] aID;
    private byte kernelID;

    public byte[] getAID() {
        return aID;
    }

    public void setAID(byte[] aID) {
        this.aID = aID;
    }

    public byte getKernelID() {
        return kernelID;
    }

    public void setKernelID(byte kernelID) {
        this.kernelID = kernelID;
    }
}
