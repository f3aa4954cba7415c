// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

/** Addresses one VM: its node and numeric VM id. */
public class VirtualMachineRequest {
    private final String node;
    private final String vmId;

    public VirtualMachineRequest(String node, String vmId) {
        this.node = node;
        this.vmId = vmId;
    }

    public String getNode() {
        return node;
    }

    public String getVmId() {
        return vmId;
    }
}
