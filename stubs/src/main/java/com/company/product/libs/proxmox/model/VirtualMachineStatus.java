// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

/** The power status of a VM ("running", "stopped"). */
public class VirtualMachineStatus {
    private final String status;

    public VirtualMachineStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
