// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

/** A storage of the cluster: its id, type, folder and, for iSCSI, portal and target. */
public class Storage {
    private final String storage;
    private final String type;
    private final String path;
    private final String portal;
    private final String target;

    public Storage(String storage, String type, String path, String portal, String target) {
        this.storage = storage;
        this.type = type;
        this.path = path;
        this.portal = portal;
        this.target = target;
    }

    public String getStorage() {
        return storage;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getPortal() {
        return portal;
    }

    public String getTarget() {
        return target;
    }
}
