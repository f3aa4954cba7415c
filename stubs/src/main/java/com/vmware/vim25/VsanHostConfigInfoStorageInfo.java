// Stand-in for the vSphere SDK data object VsanHostConfigInfoStorageInfo (a plain class).
package com.vmware.vim25;

public class VsanHostConfigInfoStorageInfo extends DynamicData {
    public VsanHostDiskMapInfo[] diskMapInfo;

    public VsanHostDiskMapInfo[] getDiskMapInfo() {
        return this.diskMapInfo;
    }

    public void setDiskMapInfo(VsanHostDiskMapInfo[] diskMapInfo) {
        this.diskMapInfo = diskMapInfo;
    }
}
