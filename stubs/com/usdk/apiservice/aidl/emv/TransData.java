// Stand-in for the device service's TransData: EMV kernel's transaction report.
package com.usdk.apiservice.aidl.emv;

public class TransData {
    private byte flowType;
    private byte aCType;
    private byte cVM;
    private byte cID;
    private byte[] scriptResult;

    public byte getFlowType() {
        return flowType;
    }

    public void setFlowType(byte flowType) {
        this.flowType = flowType;
    }

    public byte getACType() {
        return aCType;
    }

    public void setACType(byte aCType) {
        this.aCType = aCType;
    }

    public byte getCVM() {
        return cVM;
    }

    public void setCVM(byte cVM) {
        this.cVM = cVM;
    }

    public byte getCID() {
        return cID;
    }

    public void setCID(byte cID) {
        this.cID = cID;
    }

    public byte[] getScriptResult() {
        return scriptResult;
    }

    public void setScriptResult(byte[] scriptResult) {
        this.scriptResult = scriptResult;
    }
}
