// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.virtualmount.model;

import java.util.Map;

public class VirtualMountDisk {
    public enum DISK_TYPE {
        PHY, LDM, LVM
    }

    private String uuid;
    private String label;
    private DISK_TYPE type;
    private long capacity;
    private VirtualMountPartition[] partitions;
    private String patchedVolume;
    private String originalVolume;
    private String name;
    private Map<String, String> mappings;

    public VirtualMountDisk(String uuid, String label, DISK_TYPE type, long capacity, VirtualMountPartition[] partitions, String patchedVolume, String originalVolume, String name, Map<String, String> mappings) {
        this.uuid = uuid;
        this.label = label;
        this.type = type;
        this.capacity = capacity;
        this.partitions = partitions;
        this.patchedVolume = patchedVolume;
        this.originalVolume = originalVolume;
        this.name = name;
        this.mappings = mappings;
    }

    public String getUuid() {
        return uuid;
    }

    public String getLabel() {
        return label;
    }

    public DISK_TYPE getType() {
        return type;
    }

    public long getCapacity() {
        return capacity;
    }

    public VirtualMountPartition[] getPartitions() {
        return partitions;
    }

    public String getPatchedVolume() {
        return patchedVolume;
    }

    public String getOriginalVolume() {
        return originalVolume;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getMappings() {
        return mappings;
    }
}
