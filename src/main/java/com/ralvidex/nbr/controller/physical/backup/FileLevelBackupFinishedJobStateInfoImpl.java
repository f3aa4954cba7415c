package com.ralvidex.nbr.controller.physical.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginBackupObject;
import com.ralvidex.nbr.controller.job.VmSaveFinishedJobStateInfoImpl;

/**
 * Finished-job result for a file-level backup of a physical machine; the backup object stays null until setBackupObject is
 * called.
 */
public class FileLevelBackupFinishedJobStateInfoImpl extends VmSaveFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {
    private FileLevelPluginBackupObject backupObject = null;

    /**
     * The no-argument form always reports SUCCEEDED.
     */
    public FileLevelBackupFinishedJobStateInfoImpl() {
        super(Job.JobState.SUCCEEDED);
    }

    public FileLevelBackupFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }

    @Override
    public FileLevelPluginBackupObject getBackupObject() {
        return backupObject;
    }

    /**
     * Returns this so the setter can be chained after the constructor.
     */
    public FileLevelBackupFinishedJobStateInfoImpl setBackupObject(FileLevelPluginBackupObject backupObject) {
        this.backupObject = backupObject;
        return this;
    }
}
