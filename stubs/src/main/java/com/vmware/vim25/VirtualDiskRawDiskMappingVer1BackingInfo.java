// Stand-in for the vSphere SDK data object VirtualDiskRawDiskMappingVer1BackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualDiskRawDiskMappingVer1BackingInfo extends VirtualDeviceFileBackingInfo {
    public String lunUuid;

    public String getLunUuid() {
        return this.lunUuid;
    }

    public void setLunUuid(String lunUuid) {
        this.lunUuid = lunUuid;
    }

    public String deviceName;

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String compatibilityMode;

    public String getCompatibilityMode() {
        return this.compatibilityMode;
    }

    public void setCompatibilityMode(String compatibilityMode) {
        this.compatibilityMode = compatibilityMode;
    }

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

    public VirtualDiskRawDiskMappingVer1BackingInfo parent;

    public VirtualDiskRawDiskMappingVer1BackingInfo getParent() {
        return this.parent;
    }

    public void setParent(VirtualDiskRawDiskMappingVer1BackingInfo parent) {
        this.parent = parent;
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

    public Integer deltaGrainSize;

    public Integer getDeltaGrainSize() {
        return this.deltaGrainSize;
    }

    public void setDeltaGrainSize(Integer deltaGrainSize) {
        this.deltaGrainSize = deltaGrainSize;
    }

    public String sharing;

    public String getSharing() {
        return this.sharing;
    }

    public void setSharing(String sharing) {
        this.sharing = sharing;
    }
}
