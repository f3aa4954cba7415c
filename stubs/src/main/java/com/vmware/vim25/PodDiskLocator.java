// Stand-in for the vSphere SDK data object PodDiskLocator (a plain class).
package com.vmware.vim25;

public class PodDiskLocator extends DynamicData {
    public int diskId;

    public int getDiskId() {
        return this.diskId;
    }

    public void setDiskId(int diskId) {
        this.diskId = diskId;
    }

    public String diskMoveType;

    public String getDiskMoveType() {
        return this.diskMoveType;
    }

    public void setDiskMoveType(String diskMoveType) {
        this.diskMoveType = diskMoveType;
    }

    public VirtualDeviceBackingInfo diskBackingInfo;

    public VirtualDeviceBackingInfo getDiskBackingInfo() {
        return this.diskBackingInfo;
    }

    public void setDiskBackingInfo(VirtualDeviceBackingInfo diskBackingInfo) {
        this.diskBackingInfo = diskBackingInfo;
    }
}
