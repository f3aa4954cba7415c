/*
 * Holds the result of a finished backup recovery job. The parent class keeps the job state, and
 * this class adds the recovered VM identifier, which stays null until it is set.
 */
package com.ralvidex.nbr.controller.hyperv.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

public class BackupRecoveryFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements BackupRecoveryFinishedJobStateInfo {
    private String recoveredVm = null;

    public BackupRecoveryFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }

    /**
     * Stores the identifier as given, which getRecoveredVmIdentifier later returns, and returns
     * this so the call can be chained after the constructor.
     */
    public BackupRecoveryFinishedJobStateInfoImpl setRecoveredVm(String vmMor) {
        this.recoveredVm = vmMor;
        return this;
    }

    public String getRecoveredVmIdentifier() {
        return recoveredVm;
    }
}
