// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

/** The backup recovery job as the director fills it. */
public class BackupRecoveryJobImpl extends BackupRecoveryJob {
}
