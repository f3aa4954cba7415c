/*
 * Holds the result of a finished tape backup recovery job. The parent class keeps the job state,
 * and this class adds the recovered VM identifier and a flag for an incomplete savepoint. Both
 * setters return this, so they can be chained right after construction, and each getter returns
 * whatever its setter last stored.
 */
package com.ralvidex.nbr.controller.hyperv.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

public class TapeBackupRecoveryFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements TapeBackupRecoveryFinishedJobStateInfo {
    private String recoveredVm = null;
    /**
     * Defaults to false, so the savepoint counts as complete unless setIncompleteSavepoint(true)
     * is called.
     */
    private boolean incompleteSavepoint;

    public TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }

    public TapeBackupRecoveryFinishedJobStateInfoImpl setRecoveredVm(String vmMor) {
        this.recoveredVm = vmMor;
        return this;
    }

    public String getRecoveredVmIdentifier() {
        return recoveredVm;
    }

    public boolean isIncompleteSavepoint() {
        return incompleteSavepoint;
    }

    public TapeBackupRecoveryFinishedJobStateInfoImpl setIncompleteSavepoint(boolean incompleteSavepoint) {
        this.incompleteSavepoint = incompleteSavepoint;
        return this;
    }
}
