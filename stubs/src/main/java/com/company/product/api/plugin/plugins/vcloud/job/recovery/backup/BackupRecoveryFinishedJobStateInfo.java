// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

public interface BackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {

    String getRecoveredVmIdentifier();
}
