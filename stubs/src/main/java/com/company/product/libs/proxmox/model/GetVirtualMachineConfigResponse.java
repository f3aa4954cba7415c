// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

/** The configuration of a VM, or none when the VM is not there. */
public class GetVirtualMachineConfigResponse {
    private final VirtualMachineConfig vmConfig;

    public GetVirtualMachineConfigResponse(VirtualMachineConfig vmConfig) {
        this.vmConfig = vmConfig;
    }

    public VirtualMachineConfig getVmConfig() {
        return vmConfig;
    }
}
