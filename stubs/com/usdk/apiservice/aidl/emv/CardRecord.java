// Stand-in for the device service's CardRecord: EMV kernel's read-record report.
package com.usdk.apiservice.aidl.emv;

/**
 * Not Parcelable, unlike the device service's AIDL-passed class.
 */
public class CardRecord {
    private byte flowType;
    private byte pubKIndex;
    private byte[] aID;

    public byte getFlowType() {
        return flowType;
    }

    public void setFlowType(byte flowType) {
        this.flowType = flowType;
    }

    public byte getPubKIndex() {
        return pubKIndex;
    }

    public void setPubKIndex(byte pubKIndex) {
        this.pubKIndex = pubKIndex;
    }

    public byte[] getAID() {
        return aID;
    }

    public void setAID(byte[] aID) {
        this.aID = aID;
    }
}
