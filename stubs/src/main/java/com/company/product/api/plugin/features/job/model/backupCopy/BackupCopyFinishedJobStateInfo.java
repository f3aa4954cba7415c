// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.job.model.progress.VmSaveFinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

public interface BackupCopyFinishedJobStateInfo extends VmSaveFinishedJobStateInfo {
    AbstractPluginBackupObject getBackupObject();

    boolean isIncompleteSavepoint();
}
