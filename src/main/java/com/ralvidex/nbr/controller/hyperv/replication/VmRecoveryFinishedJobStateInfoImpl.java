/*
 * Finished-state record for a VM recovery job that only passes the job state to the shared
 * finished-state base and adds nothing of its own.
 */
package com.ralvidex.nbr.controller.hyperv.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

public class VmRecoveryFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements VmRecoveryFinishedJobStateInfo {

    public VmRecoveryFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }
}
