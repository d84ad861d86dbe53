// Stand-in for the device service's CVMMethod: cardholder verification method the EMV kernel asks for.
package com.usdk.apiservice.aidl.emv;

public class CVMMethod {
    private byte cVM;
    private int pINTimes;

    public byte getCVM() {
        return cVM;
    }

    public void setCVM(byte cVM) {
        this.cVM = cVM;
    }

    public int getPINTimes() {
        return pINTimes;
    }

    public void setPINTimes(int pINTimes) {
        this.pINTimes = pINTimes;
    }
}
