// Stand-in for the vSphere SDK data object VirtualDiskSparseVer1BackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualDiskSparseVer1BackingInfo extends VirtualDeviceFileBackingInfo {
    public String diskMode;

    public String getDiskMode() {
        return this.diskMode;
    }

    public void setDiskMode(String diskMode) {
        this.diskMode = diskMode;
    }

    public VirtualDiskSparseVer1BackingInfo parent;

    public VirtualDiskSparseVer1BackingInfo getParent() {
        return this.parent;
    }

    public void setParent(VirtualDiskSparseVer1BackingInfo parent) {
        this.parent = parent;
    }
}
