// Stand-in for the device service's IntValue: int out-parameter.
package com.usdk.apiservice.aidl.data;

public class IntValue {
    private int data;

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }
}
