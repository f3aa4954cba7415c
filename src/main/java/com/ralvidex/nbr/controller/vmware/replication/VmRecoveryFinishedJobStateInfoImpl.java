/*
 * Finished-state record for a VM recovery job that adds nothing of its own beyond passing the job
 * state to its base class.
 */
package com.ralvidex.nbr.controller.vmware.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

public class VmRecoveryFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements VmRecoveryFinishedJobStateInfo {

	public VmRecoveryFinishedJobStateInfoImpl(Job.JobState state) {
		super(state);
	}
}
