// Stand-in for the terminal device service's KAPId (a key area: region and KAP number): the members its callers use.
package com.usdk.apiservice.aidl.pinpad;

public class KAPId {
    private final int regionId;
    private final int kapNum;

    public KAPId(int regionId, int kapNum) {
        this.regionId = regionId;
        this.kapNum = kapNum;
    }

    public int getRegionId() {
        return regionId;
    }

    public int getKapNum() {
        return kapNum;
    }
}
