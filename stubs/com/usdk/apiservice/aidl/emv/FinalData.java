// Stand-in for the device service's FinalData: EMV kernel's final-selection report.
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
