// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.common;

public final class Constants {

    /** The kinds of objects of a Hyper-V job: hosts and clusters, VMs, disks, snapshots, reference points. */
    public enum TYPE {
        HOST, CLUSTER, VM, VDISK, SNAPSHOT, REFERENCE_POINT
    }

    private Constants() {
    }
}
