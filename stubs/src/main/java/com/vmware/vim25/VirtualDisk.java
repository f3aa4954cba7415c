// Stand-in for the vSphere SDK data object VirtualDisk (a plain class).
package com.vmware.vim25;

public class VirtualDisk extends VirtualDevice {
    public long capacityInKB;

    public long getCapacityInKB() {
        return this.capacityInKB;
    }

    public void setCapacityInKB(long capacityInKB) {
        this.capacityInKB = capacityInKB;
    }

    public Long capacityInBytes;

    public Long getCapacityInBytes() {
        return this.capacityInBytes;
    }

    public void setCapacityInBytes(Long capacityInBytes) {
        this.capacityInBytes = capacityInBytes;
    }

    public SharesInfo shares;

    public SharesInfo getShares() {
        return this.shares;
    }

    public void setShares(SharesInfo shares) {
        this.shares = shares;
    }

    public VirtualDiskVFlashCacheConfigInfo vFlashCacheConfigInfo;

    public VirtualDiskVFlashCacheConfigInfo getVFlashCacheConfigInfo() {
        return this.vFlashCacheConfigInfo;
    }

    public void setVFlashCacheConfigInfo(VirtualDiskVFlashCacheConfigInfo vFlashCacheConfigInfo) {
        this.vFlashCacheConfigInfo = vFlashCacheConfigInfo;
    }

    public String[] iofilter;

    public String[] getIofilter() {
        return this.iofilter;
    }

    public void setIofilter(String[] iofilter) {
        this.iofilter = iofilter;
    }

    public ID vDiskId;

    public ID getVDiskId() {
        return this.vDiskId;
    }

    public void setVDiskId(ID vDiskId) {
        this.vDiskId = vDiskId;
    }

    public Integer vDiskVersion;

    public Integer getVDiskVersion() {
        return this.vDiskVersion;
    }

    public void setVDiskVersion(Integer vDiskVersion) {
        this.vDiskVersion = vDiskVersion;
    }

    public Boolean guestReadOnly;

    public Boolean isGuestReadOnly() {
        return this.guestReadOnly;
    }

    public void setGuestReadOnly(Boolean guestReadOnly) {
        this.guestReadOnly = guestReadOnly;
    }

    public int getIofilterLength() {
        return null == this.iofilter ? 0 : this.iofilter.length;
    }
}
