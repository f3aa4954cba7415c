// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.replication;

/** The replication job as the director fills it. */
public class VmReplicationJobImpl extends VmReplicationJob {
}
