// Stand-in for the device service's CAPublicKey: CA public key handed to the EMV kernel.
package com.usdk.apiservice.aidl.emv;

/**
 * Not Parcelable, unlike the device service's class, which AIDL passes between processes.
 */
public class CAPublicKey {
    private byte index;
    private byte[] rid;
    private byte[] mod;
    private byte[] exp;
    private byte[] hash;
    private byte hashFlag;

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public byte[] getRid() {
        return rid;
    }

    public void setRid(byte[] rid) {
        this.rid = rid;
    }

    public byte[] getMod() {
        return mod;
    }

    public void setMod(byte[] mod) {
        this.mod = mod;
    }

    public byte[] getExp() {
        return exp;
    }

    public void setExp(byte[] exp) {
        this.exp = exp;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public void setHashFlag(byte hashFlag) {
        this.hashFlag = hashFlag;
    }
}
