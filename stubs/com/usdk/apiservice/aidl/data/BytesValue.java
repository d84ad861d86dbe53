// Stand-in for the device service's BytesValue: byte array out-parameter.
package com.usdk.apiservice.aidl.data;

public class BytesValue {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
