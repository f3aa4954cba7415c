package com.ralvidex.nbr.controller.vcloud.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.ralvidex.nbr.controller.job.VmSaveFinishedJobStateInfoImpl;

/**
 * Finished-job result for a VM backup; the backup object stays null until setBackupObject is
 * called.
 */
public class VmBackupFinishedJobStateInfoImpl extends VmSaveFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {

    private VcloudPluginBackupObject backupObject = null;

    /**
     * The no-argument form always reports SUCCEEDED.
     */
    public VmBackupFinishedJobStateInfoImpl() {
        super(Job.JobState.SUCCEEDED);
    }

    public VmBackupFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }

    @Override
    public VcloudPluginBackupObject getBackupObject() {
        return backupObject;
    }

    /**
     * Returns this so the setter can be chained after the constructor.
     */
    public VmBackupFinishedJobStateInfoImpl setBackupObject(VcloudPluginBackupObject backupObject) {
        this.backupObject = backupObject;

        return this;
    }

}
