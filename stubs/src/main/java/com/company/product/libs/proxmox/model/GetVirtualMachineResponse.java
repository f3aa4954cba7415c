// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

/** One VM as the cluster lists it. */
public class GetVirtualMachineResponse {
    private final VirtualMachineConfig virtualMachine;

    public GetVirtualMachineResponse(VirtualMachineConfig virtualMachine) {
        this.virtualMachine = virtualMachine;
    }

    public VirtualMachineConfig getVirtualMachine() {
        return virtualMachine;
    }
}
