// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

/** A volume on a storage. */
public class StorageContent {
    private final String volid;
    private final long size;

    public StorageContent(String volid, long size) {
        this.volid = volid;
        this.size = size;
    }

    public String getVolid() {
        return volid;
    }

    public long getSize() {
        return size;
    }
}
