/*
 * Holds the outcome of a finished backup recovery job: the job state kept by the superclass and
 * the recovered VM identifier, which stays null until the setter supplies it.
 */
package com.ralvidex.nbr.controller.nutanix.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

public class BackupRecoveryFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements BackupRecoveryFinishedJobStateInfo {

	private String recoveredVm = null;

	public BackupRecoveryFinishedJobStateInfoImpl(Job.JobState state) {
		super(state);
	}

	/**
	 * Returns this so the setter can be chained right after the constructor.
	 */
	public BackupRecoveryFinishedJobStateInfoImpl setRecoveredVm(String vmMor) {
		this.recoveredVm = vmMor;
		return this;
	}

	@Override
	public String getRecoveredVmIdentifier() {
		return this.recoveredVm;
	}
}
