/*
 * Holds the result of a VM backup job, adding the produced Proxmox backup object to the save-job
 * state kept by the parent class. The backup object is null until setBackupObject is called, and
 * that setter returns this so it can be chained after construction.
 */
package com.ralvidex.nbr.controller.proxmox.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.ralvidex.nbr.controller.job.VmSaveFinishedJobStateInfoImpl;

public class VmBackupFinishedJobStateInfoImpl extends VmSaveFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {

    private ProxmoxPluginBackupObject backupObject = null;

    /**
     * With no argument the job state is recorded as SUCCEEDED, so callers reporting a failure must
     * use the other constructor.
     */
    public VmBackupFinishedJobStateInfoImpl() {
        super(Job.JobState.SUCCEEDED);
    }

    public VmBackupFinishedJobStateInfoImpl(Job.JobState jobState) {
        super(jobState);
    }

    @Override
    public ProxmoxPluginBackupObject getBackupObject() {
        return backupObject;
    }

    /**
     * Replaces any earlier backup object, and null is stored as given.
     */
    public VmBackupFinishedJobStateInfoImpl setBackupObject(ProxmoxPluginBackupObject proxmoxPluginBackupObject) {
        backupObject = proxmoxPluginBackupObject;
        return this;
    }
}
