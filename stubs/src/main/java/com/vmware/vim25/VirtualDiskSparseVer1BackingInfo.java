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

    public Boolean split;

    public Boolean isSplit() {
        return this.split;
    }

    public void setSplit(Boolean split) {
        this.split = split;
    }

    public Boolean writeThrough;

    public Boolean isWriteThrough() {
        return this.writeThrough;
    }

    public void setWriteThrough(Boolean writeThrough) {
        this.writeThrough = writeThrough;
    }

    public String contentId;

    public String getContentId() {
        return this.contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }
}
