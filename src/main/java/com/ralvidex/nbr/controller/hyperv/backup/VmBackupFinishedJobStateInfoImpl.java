/*
 * Holds the result of a finished VM backup job by adding the produced backup object to the state
 * kept by the VM-save parent class. The no-argument constructor fixes the state to SUCCEEDED, and
 * the setter returns this for chaining.
 */
package com.ralvidex.nbr.controller.hyperv.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.ralvidex.nbr.controller.job.VmSaveFinishedJobStateInfoImpl;

public class VmBackupFinishedJobStateInfoImpl extends VmSaveFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {
    /**
     * Null until setBackupObject is called, so getBackupObject can return null, for example for a
     * job built from a failure state.
     */
    private HypervPluginBackupObject backupObject = null;

    public VmBackupFinishedJobStateInfoImpl() {
        super(Job.JobState.SUCCEEDED);
    }

    public VmBackupFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }

    @Override
    public HypervPluginBackupObject getBackupObject() {
        return this.backupObject;
    }

    public VmBackupFinishedJobStateInfoImpl setBackupObject(HypervPluginBackupObject backupObject) {
        this.backupObject = backupObject;
        return this;
    }

}
