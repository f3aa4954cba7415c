// Stand-in for the vSphere SDK data object VirtualDiskFlatVer2BackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualDiskFlatVer2BackingInfo extends VirtualDeviceFileBackingInfo {
    public String diskMode;

    public String getDiskMode() {
        return this.diskMode;
    }

    public void setDiskMode(String diskMode) {
        this.diskMode = diskMode;
    }

    public Boolean thinProvisioned;

    public Boolean isThinProvisioned() {
        return this.thinProvisioned;
    }

    public void setThinProvisioned(Boolean thinProvisioned) {
        this.thinProvisioned = thinProvisioned;
    }

    public Boolean eagerlyScrub;

    public Boolean isEagerlyScrub() {
        return this.eagerlyScrub;
    }

    public void setEagerlyScrub(Boolean eagerlyScrub) {
        this.eagerlyScrub = eagerlyScrub;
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

    public VirtualDiskFlatVer2BackingInfo parent;

    public VirtualDiskFlatVer2BackingInfo getParent() {
        return this.parent;
    }

    public void setParent(VirtualDiskFlatVer2BackingInfo parent) {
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

    public Integer deltaGrainSize;

    public Integer getDeltaGrainSize() {
        return this.deltaGrainSize;
    }

    public void setDeltaGrainSize(Integer deltaGrainSize) {
        this.deltaGrainSize = deltaGrainSize;
    }

    public String deltaDiskFormatVariant;

    public String getDeltaDiskFormatVariant() {
        return this.deltaDiskFormatVariant;
    }

    public void setDeltaDiskFormatVariant(String deltaDiskFormatVariant) {
        this.deltaDiskFormatVariant = deltaDiskFormatVariant;
    }

    public String sharing;

    public String getSharing() {
        return this.sharing;
    }

    public void setSharing(String sharing) {
        this.sharing = sharing;
    }
}
