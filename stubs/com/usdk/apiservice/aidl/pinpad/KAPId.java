// Stand-in for the device service's KAPId: key area: region and KAP number.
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
