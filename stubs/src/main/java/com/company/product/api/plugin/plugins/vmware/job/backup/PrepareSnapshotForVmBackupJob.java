// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.backup;

/** Prepares the snapshot that a later VM backup reads. */
public class PrepareSnapshotForVmBackupJob extends VmBackupJob {
}
