// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

/** An iSCSI target that a portal offers. */
public class IscsiInfo {
    private final String portal;
    private final String target;

    public IscsiInfo(String portal, String target) {
        this.portal = portal;
        this.target = target;
    }

    public String getPortal() {
        return portal;
    }

    public String getTarget() {
        return target;
    }
}
