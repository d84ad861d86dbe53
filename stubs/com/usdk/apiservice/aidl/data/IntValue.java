// Stand-in for the terminal device service's IntValue (an int out-parameter): the members its callers use.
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
