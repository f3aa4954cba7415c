/*
 * Describes a finished VM backup job by adding to the parent's saved-VM result the backup object
 * it produced; that object stays null until setBackupObject is called, and the setter returns this
 * for chaining.
 */
package com.ralvidex.nbr.controller.vmware.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.ralvidex.nbr.controller.job.VmSaveFinishedJobStateInfoImpl;

public class VmBackupFinishedJobStateInfoImpl extends VmSaveFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {

    private VmwarePluginBackupObject backupObject = null;

    /**
     * The no-argument form records the job as SUCCEEDED; use the other constructor for any other
     * state.
     */
    public VmBackupFinishedJobStateInfoImpl() {
        super(Job.JobState.SUCCEEDED);
    }

    public VmBackupFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }

    @Override
    public VmwarePluginBackupObject getBackupObject() {
        return backupObject;
    }

    public VmBackupFinishedJobStateInfoImpl setBackupObject(VmwarePluginBackupObject backupObject) {
        this.backupObject = backupObject;

        return this;
    }

}
