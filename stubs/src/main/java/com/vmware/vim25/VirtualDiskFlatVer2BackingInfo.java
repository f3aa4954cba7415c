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
}
