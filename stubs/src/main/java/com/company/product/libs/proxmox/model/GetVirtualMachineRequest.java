// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

/** Asks for one VM as the cluster lists it; full adds its configuration. */
public class GetVirtualMachineRequest {
    private final String node;
    private final String vmId;
    private final boolean full;

    public GetVirtualMachineRequest(String node, String vmId, boolean full) {
        this.node = node;
        this.vmId = vmId;
        this.full = full;
    }

    public String getNode() {
        return node;
    }

    public String getVmId() {
        return vmId;
    }

    public boolean isFull() {
        return full;
    }
}
