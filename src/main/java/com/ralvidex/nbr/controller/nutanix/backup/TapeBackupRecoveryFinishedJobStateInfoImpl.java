/*
 * Records the outcome of a finished tape backup recovery job: the job state kept by the
 * superclass, the recovered VM identifier and an incomplete-savepoint flag. Until their setters
 * run, the identifier is null and the flag false; both setters return this so they can be chained
 * after construction.
 */
package com.ralvidex.nbr.controller.nutanix.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

public class TapeBackupRecoveryFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements TapeBackupRecoveryFinishedJobStateInfo {

	private String recoveredVm = null;

	private boolean incompleteSavepoint;

	public TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState state) {
		super(state);
	}

	public TapeBackupRecoveryFinishedJobStateInfoImpl setRecoveredVm(String vmMor) {
		this.recoveredVm = vmMor;
		return this;
	}

	@Override
	public String getRecoveredVmIdentifier() {
		return this.recoveredVm;
	}

	@Override
	public boolean isIncompleteSavepoint() {
		return this.incompleteSavepoint;
	}

	/**
	 * Returns this, so this call and setRecoveredVm can be chained in either order.
	 */
	public TapeBackupRecoveryFinishedJobStateInfoImpl setIncompleteSavepoint(boolean incompleteSavepoint) {
		this.incompleteSavepoint = incompleteSavepoint;
		return this;
	}
}
