// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.common;

/** The kinds of objects of a vCloud job: hosts, virtual data centers, VMs, disks and snapshots. */
public class Constants {
    public enum TYPE {
        HOST, VDC, VM, VIRTUAL_DISK, SNAPSHOT, VAPP_NETWORK
    }
}
