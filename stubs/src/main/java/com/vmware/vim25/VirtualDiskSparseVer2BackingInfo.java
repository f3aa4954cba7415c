// Stand-in for the vSphere SDK data object VirtualDiskSparseVer2BackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualDiskSparseVer2BackingInfo extends VirtualDeviceFileBackingInfo {
    public String diskMode;

    public String getDiskMode() {
        return this.diskMode;
    }

    public void setDiskMode(String diskMode) {
        this.diskMode = diskMode;
    }

    public String uuid;

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String changeId;

    public String getChangeId() {
        return this.changeId;
    }

    public void setChangeId(String changeId) {
        this.changeId = changeId;
    }

    public VirtualDiskSparseVer2BackingInfo parent;

    public VirtualDiskSparseVer2BackingInfo getParent() {
        return this.parent;
    }

    public void setParent(VirtualDiskSparseVer2BackingInfo parent) {
        this.parent = parent;
    }

    public CryptoKeyId keyId;

    public CryptoKeyId getKeyId() {
        return this.keyId;
    }

    public void setKeyId(CryptoKeyId keyId) {
        this.keyId = keyId;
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
