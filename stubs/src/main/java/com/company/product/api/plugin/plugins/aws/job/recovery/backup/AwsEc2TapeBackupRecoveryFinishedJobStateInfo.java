// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/** Outcome of an instance recovery from tape: the recovered instance and whether the savepoint was incomplete. */
public interface AwsEc2TapeBackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {
    String getRecoveredInstanceId();

    boolean isIncompleteSavepoint();
}
