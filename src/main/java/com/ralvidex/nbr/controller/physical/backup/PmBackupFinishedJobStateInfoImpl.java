package com.ralvidex.nbr.controller.physical.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.ralvidex.nbr.controller.job.VmSaveFinishedJobStateInfoImpl;

/**
 * Finished-job result for an image-level physical machine backup; the backup object stays null until setBackupObject is
 * called.
 */
public class PmBackupFinishedJobStateInfoImpl extends VmSaveFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {
    private PhysicalPluginBackupObject backupObject = null;

    /**
     * The no-argument form always reports SUCCEEDED.
     */
    public PmBackupFinishedJobStateInfoImpl() {
        super(Job.JobState.SUCCEEDED);
    }

    public PmBackupFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }

    @Override
    public PhysicalPluginBackupObject getBackupObject() {
        return backupObject;
    }

    /**
     * Returns this so the setter can be chained after the constructor.
     */
    public PmBackupFinishedJobStateInfoImpl setBackupObject(PhysicalPluginBackupObject backupObject) {
        this.backupObject = backupObject;
        return this;
    }
}
