// Stand-in for the terminal device service's BytesValue (a byte array out-parameter): the members its callers use.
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
