// Stand-in for the device service's ApduResponse: chip reader's answer to an APDU.
package com.usdk.apiservice.aidl.data;

public class ApduResponse {
    private final byte[] data;
    private final byte sw1;
    private final byte sw2;
    private final int apduRet;

    public ApduResponse(byte[] data, byte sw1, byte sw2, int apduRet) {
        this.data = data;
        this.sw1 = sw1;
        this.sw2 = sw2;
        this.apduRet = apduRet;
    }

    public byte[] getData() {
        return data;
    }

    public byte getSW1() {
        return sw1;
    }

    public byte getSW2() {
        return sw2;
    }

    /** 0 when the exchange took place, else the reader's error. */
    public int getAPDURet() {
        return apduRet;
    }
}
