// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.virtualmount.model;

public class VirtualMountPartition {
    private String uuid;
    private String fsType;
    private boolean mounted;
    private long capacity;
    private String mount;
    private String originalVolume;
    private String patchedVolume;
    private String device;
    private String mountedId;
    private String originalId;
    private String label;

    public VirtualMountPartition(String uuid, String fsType, boolean mounted, long capacity, String mount, String originalVolume, String patchedVolume, String device) {
        this.uuid = uuid;
        this.fsType = fsType;
        this.mounted = mounted;
        this.capacity = capacity;
        this.mount = mount;
        this.originalVolume = originalVolume;
        this.patchedVolume = patchedVolume;
        this.device = device;
    }

    public String getUuid() {
        return uuid;
    }

    public String getFsType() {
        return fsType;
    }

    public boolean isMounted() {
        return mounted;
    }

    public long getCapacity() {
        return capacity;
    }

    public String getMount() {
        return mount;
    }

    public String getOriginalVolume() {
        return originalVolume;
    }

    public String getPatchedVolume() {
        return patchedVolume;
    }

    public String getDevice() {
        return device;
    }

    public String getMountedId() {
        return mountedId;
    }

    public void setMountedId(String mountedId) {
        this.mountedId = mountedId;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
