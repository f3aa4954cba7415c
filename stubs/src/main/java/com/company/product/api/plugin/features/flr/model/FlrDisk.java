// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr.model;

import java.util.Map;

public class FlrDisk {
    public enum DISK_TYPE {
        PHY, LDM, LVM
    }

    private String uuid;
    private String label;
    private DISK_TYPE type;
    private long capacity;
    private FlrPartition[] partitions;
    private Map<String, String> mappings;

    public FlrDisk(String uuid, long capacity, FlrPartition[] partitions) {
        this(uuid, null, null, capacity, partitions, null);
    }

    public FlrDisk(String uuid, String label, DISK_TYPE type, long capacity, FlrPartition[] partitions, Map<String, String> mappings) {
        this.uuid = uuid;
        this.label = label;
        this.type = type;
        this.capacity = capacity;
        this.partitions = partitions;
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

    public FlrPartition[] getPartitions() {
        return partitions;
    }

    public Map<String, String> getMappings() {
        return mappings;
    }
}
