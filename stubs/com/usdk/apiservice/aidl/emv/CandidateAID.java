// Stand-in for the device service's CandidateAID: candidate application of the EMV kernel's selection.
package com.usdk.apiservice.aidl.emv;

/**
 * Not Parcelable, unlike the device service's class, which AIDL passes between processes, so it
 * only works in-process.
 */
public class CandidateAID {
    private byte[] aID;
    private byte[] appLabel;
    private byte[] aPN;
    private byte[] langPref;
    private byte issCTIndex;
    private byte aPID;

    public byte[] getAID() {
        return aID;
    }

    public void setAID(byte[] aID) {
        this.aID = aID;
    }

    public byte[] getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(byte[] appLabel) {
        this.appLabel = appLabel;
    }

    public byte[] getAPN() {
        return aPN;
    }

    public void setAPN(byte[] aPN) {
        this.aPN = aPN;
    }

    public byte[] getLangPref() {
        return langPref;
    }

    public byte getIssCTIndex() {
        return issCTIndex;
    }

    public void setIssCTIndex(byte issCTIndex) {
        this.issCTIndex = issCTIndex;
    }

    public byte getAPID() {
        return aPID;
    }

    public void setAPID(byte aPID) {
        this.aPID = aPID;
    }
}
