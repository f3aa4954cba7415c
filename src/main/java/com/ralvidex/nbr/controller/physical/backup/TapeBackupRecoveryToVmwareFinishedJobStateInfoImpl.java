package com.ralvidex.nbr.controller.physical.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

/**
 * Finished-job result for a physical machine backup recovered from tape as a VMware VM; the
 * recovered VM identifier starts null and the savepoint flag starts false.
 */
public class TapeBackupRecoveryToVmwareFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements TapeBackupRecoveryFinishedJobStateInfo {
    private String recoveredVm = null;
    private boolean incompleteSavepoint;

    public TapeBackupRecoveryToVmwareFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }

    /**
     * Returns this so setters can be chained after the constructor.
     */
    public TapeBackupRecoveryToVmwareFinishedJobStateInfoImpl setRecoveredVm(String vmMor) {
        recoveredVm = vmMor;
        return this;
    }

    @Override
    public String getRecoveredVmIdentifier() {
        return recoveredVm;
    }

    @Override
    public boolean isIncompleteSavepoint() {
        return incompleteSavepoint;
    }

    /**
     * Returns this so it can be chained with setRecoveredVm.
     */
    public TapeBackupRecoveryToVmwareFinishedJobStateInfoImpl setIncompleteSavepoint(boolean incompleteSavepoint) {
        this.incompleteSavepoint = incompleteSavepoint;
        return this;
    }
}
