// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

import java.util.List;

/** The VMs of a cluster, each with its node. */
public class ClusterResources {
    private final List<VirtualMachineConfig> clusterVMs;

    public ClusterResources(List<VirtualMachineConfig> clusterVMs) {
        this.clusterVMs = clusterVMs;
    }

    public List<VirtualMachineConfig> getClusterVMs() {
        return clusterVMs;
    }
}
