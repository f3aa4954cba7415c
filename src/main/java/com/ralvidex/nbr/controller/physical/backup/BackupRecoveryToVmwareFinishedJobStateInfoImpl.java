package com.ralvidex.nbr.controller.physical.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

/**
 * Finished-job result for a physical machine backup recovered (or flash booted) as a VMware VM;
 * the recovered VM identifier stays null until setRecoveredVm is called.
 */
public class BackupRecoveryToVmwareFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements BackupRecoveryFinishedJobStateInfo {
    private String recoveredVm = null;

    public BackupRecoveryToVmwareFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }

    /**
     * Returns this so the setter can be chained after the constructor.
     */
    public BackupRecoveryToVmwareFinishedJobStateInfoImpl setRecoveredVm(String vmMor) {
        recoveredVm = vmMor;
        return this;
    }

    @Override
    public String getRecoveredVmIdentifier() {
        return recoveredVm;
    }
}
