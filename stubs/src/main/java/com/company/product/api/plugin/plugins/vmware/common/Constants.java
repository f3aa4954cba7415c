// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.common;

/** The kinds of objects of a VMware job: ESX hosts, clusters, resource pools, VMs, disks and snapshots. */
public class Constants {

    public enum TYPE {
        ESX, CLUSTER, RESOURCE_POOL, VM, VDISK, SNAPSHOT, NETWORK
    }
}
