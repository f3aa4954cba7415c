// Stand-in for the vSphere SDK data object VirtualDiskVFlashCacheConfigInfo (a plain class).
package com.vmware.vim25;

public class VirtualDiskVFlashCacheConfigInfo extends DynamicData {
    public String vFlashModule;

    public String getVFlashModule() {
        return this.vFlashModule;
    }

    public void setVFlashModule(String vFlashModule) {
        this.vFlashModule = vFlashModule;
    }

    public Long reservationInMB;

    public Long getReservationInMB() {
        return this.reservationInMB;
    }

    public void setReservationInMB(Long reservationInMB) {
        this.reservationInMB = reservationInMB;
    }

    public String cacheConsistencyType;

    public String getCacheConsistencyType() {
        return this.cacheConsistencyType;
    }

    public void setCacheConsistencyType(String cacheConsistencyType) {
        this.cacheConsistencyType = cacheConsistencyType;
    }

    public String cacheMode;

    public String getCacheMode() {
        return this.cacheMode;
    }

    public void setCacheMode(String cacheMode) {
        this.cacheMode = cacheMode;
    }

    public Long blockSizeInKB;

    public Long getBlockSizeInKB() {
        return this.blockSizeInKB;
    }

    public void setBlockSizeInKB(Long blockSizeInKB) {
        this.blockSizeInKB = blockSizeInKB;
    }
}
