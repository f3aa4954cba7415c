// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/** Outcome of a backup recovery: the recovered VM. */
public interface BackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
    String getRecoveredVmIdentifier();
}
