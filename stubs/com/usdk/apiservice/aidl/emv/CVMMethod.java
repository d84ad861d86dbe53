// Stand-in for the terminal device service's CVMMethod (the cardholder verification method the EMV kernel asks for): the members its callers use.
package com.usdk.apiservice.aidl.emv;

public class CVMMethod {
    private byte cVM;
    private byte pINTimes;

    public byte getCVM() {
        return cVM;
    }

    public void setCVM(byte cVM) {
        this.cVM = cVM;
    }

    public byte getPINTimes() {
        return pINTimes;
    }

    public void setPINTimes(byte pINTimes) {
        this.pINTimes = pINTimes;
    }
}
