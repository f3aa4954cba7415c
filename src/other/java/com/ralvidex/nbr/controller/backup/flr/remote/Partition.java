/*
 * Describes one partition of a mounted disk: its device, its filesystem type (stored in lower
 * case), its capacity and an optional mount point, plus a random UUID assigned when the object is
 * created. The setters return the same instance so calls can be chained, and isMounted depends
 * only on whether a mount point is set.
 */
package com.ralvidex.nbr.controller.backup.flr.remote;

import java.util.UUID;

public class Partition {

    /**
     * A new random id per instance; no setter changes it.
     */
    private String uuid = UUID.randomUUID().toString();
    private String device;
    private long capacity;
    private String mount;
    private String fstype;

    public Partition(final String device, final String fstype, final Long capacity, final String mount) {
        this.device = device;
        // The boxed Long is unboxed here, so a null capacity throws NullPointerException.
        this.capacity = capacity;
        // The type is lower-cased, so callers can compare it against lower-case names; a null
        // fstype throws NullPointerException.
        this.fstype = fstype.toLowerCase();
        this.mount = mount;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getDevice() {
        return device;
    }

    public Partition setDevice(final String device) {
        this.device = device;
        return this;
    }

    public long getCapacity() {
        return capacity;
    }

    public Partition setCapacity(final Long capacity) {
        this.capacity = capacity;
        return this;
    }

    public String getFstype() {
        return fstype;
    }

    public Partition setFstype(final String fstype) {
        this.fstype = fstype.toLowerCase();
        return this;
    }

    public String getMount() {
        return mount;
    }

    public Partition setMount(final String mount) {
        this.mount = mount;
        return this;
    }

    public boolean isMounted() {
        // Any non-null mount, even an empty string, counts as mounted.
        return null != this.mount;
    }
}
