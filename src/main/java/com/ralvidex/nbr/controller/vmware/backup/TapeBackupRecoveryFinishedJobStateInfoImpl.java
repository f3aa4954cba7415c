/*
 * Holds the result of a finished tape backup-recovery job: the parent keeps the job state, and
 * this class adds the recovered VM identifier and an incomplete-savepoint flag, both set through
 * setters that return this for chaining.
 */
package com.ralvidex.nbr.controller.vmware.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

public class TapeBackupRecoveryFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements TapeBackupRecoveryFinishedJobStateInfo {

    private String recoveredVm = null;

    /**
     * Defaults to false, so the savepoint reads as complete unless setIncompleteSavepoint(true) is
     * called.
     */
    private boolean incompleteSavepoint;

    public TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }

    public TapeBackupRecoveryFinishedJobStateInfoImpl setRecoveredVm(String vmMor) {
        recoveredVm = vmMor;

        return this;
    }

    @Override
    public String getRecoveredVmIdentifier() {
        return recoveredVm;
    }

    @Override
    public boolean isIncompleteSavepoint(){
        return incompleteSavepoint;
    }

    public TapeBackupRecoveryFinishedJobStateInfoImpl setIncompleteSavepoint(boolean incompleteSavepoint){
        this.incompleteSavepoint = incompleteSavepoint;
        return this;
    }
}
