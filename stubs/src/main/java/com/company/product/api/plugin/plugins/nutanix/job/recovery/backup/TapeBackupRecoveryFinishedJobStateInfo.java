// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/** Outcome of one tape recovery run: the recovered VM and whether the savepoint is incomplete. */
public interface TapeBackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
    String getRecoveredVmIdentifier();

    boolean isIncompleteSavepoint();
}
