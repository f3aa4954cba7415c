// Stand-in for the vSphere SDK data object VirtualDiskSeSparseBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualDiskSeSparseBackingInfo extends VirtualDeviceFileBackingInfo {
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

    public VirtualDiskSeSparseBackingInfo parent;

    public VirtualDiskSeSparseBackingInfo getParent() {
        return this.parent;
    }

    public void setParent(VirtualDiskSeSparseBackingInfo parent) {
        this.parent = parent;
    }

    public CryptoKeyId keyId;

    public CryptoKeyId getKeyId() {
        return this.keyId;
    }

    public void setKeyId(CryptoKeyId keyId) {
        this.keyId = keyId;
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

    public String deltaDiskFormat;

    public String getDeltaDiskFormat() {
        return this.deltaDiskFormat;
    }

    public void setDeltaDiskFormat(String deltaDiskFormat) {
        this.deltaDiskFormat = deltaDiskFormat;
    }

    public Boolean digestEnabled;

    public Boolean isDigestEnabled() {
        return this.digestEnabled;
    }

    public void setDigestEnabled(Boolean digestEnabled) {
        this.digestEnabled = digestEnabled;
    }

    public Integer grainSize;

    public Integer getGrainSize() {
        return this.grainSize;
    }

    public void setGrainSize(Integer grainSize) {
        this.grainSize = grainSize;
    }
}
