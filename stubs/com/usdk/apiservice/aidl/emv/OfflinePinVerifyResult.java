// Stand-in for the device service's OfflinePinVerifyResult: result of an offline PIN verification.
package com.usdk.apiservice.aidl.emv;

public class OfflinePinVerifyResult {
    private byte sW1;
    private byte sW2;
    private int result;

    public byte getSW1() {
        return sW1;
    }

    public void setSW1(byte sW1) {
        this.sW1 = sW1;
    }

    public byte getSW2() {
        return sW2;
    }

    public void setSW2(byte sW2) {
        this.sW2 = sW2;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
