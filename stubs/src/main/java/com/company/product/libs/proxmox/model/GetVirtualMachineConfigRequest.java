// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

/** Asks for the configuration and status of one VM. */
public class GetVirtualMachineConfigRequest {
    private final String node;
    private final Long vmId;

    public GetVirtualMachineConfigRequest(String node, Long vmId) {
        this.node = node;
        this.vmId = vmId;
    }

    public String getNode() {
        return node;
    }

    public Long getVmId() {
        return vmId;
    }
}
