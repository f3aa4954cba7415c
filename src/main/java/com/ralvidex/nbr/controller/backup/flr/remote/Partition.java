/*
 * Describes one partition of an iSCSI target: device, lower-cased filesystem type, capacity, and
 * optional mount point, error and offset. A random uuid per instance lets IscsiTarget.getPartition
 * find it.
 */
package com.ralvidex.nbr.controller.backup.flr.remote;

import java.util.UUID;

public class Partition {
    private String uuid = UUID.randomUUID().toString();
    private String device;
    private long capacity;
    private String mount;
    private String fstype;
    private String error;
    /**
     * Boxed so that null means no offset was reported.
     */
    private Long offset;

    /**
     * fstype is lower-cased and capacity is unboxed, so null for either throws
     * NullPointerException.
     */
    public Partition(String device, String fstype, Long capacity, String mount) {
        this.device = device;
        this.capacity = capacity;
        this.fstype = fstype.toLowerCase();
        this.mount = mount;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDevice() {
        return device;
    }

    public Partition setDevice(String device) {
        this.device = device;
        return this;
    }

    public long getCapacity() {
        return capacity;
    }

    public Partition setCapacity(Long capacity) {
        this.capacity = capacity;
        return this;
    }

    public String getFstype() {
        return fstype;
    }

    public Partition setFstype(String fstype) {
        this.fstype = fstype.toLowerCase();
        return this;
    }

    public String getMount() {
        return mount;
    }

    public Partition setMount(String mount) {
        this.mount = mount;
        return this;
    }

    public String getError() {
        return error;
    }

    public Partition setError(String error) {
        this.error = error;
        return this;
    }

    public Long getOffset() {
        return offset;
    }

    public Partition setOffset(Long offset) {
        this.offset = offset;
        return this;
    }

    /**
     * A partition counts as mounted when a mount path is set; setMount(null) makes it unmounted.
     */
    public boolean isMounted() {
        return null != mount;
    }
}
