/*
 * Carries the outcome of a tape backup recovery job: the job state handed to the parent, the
 * recovered VM identifier, an incomplete-savepoint flag and a guest-tools flag. The identifier is
 * null and the savepoint flag false until set, while guest tools count as prepared unless cleared.
 * Setters return this so they can be chained after construction.
 */
package com.ralvidex.nbr.controller.proxmox.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

public class TapeBackupRecoveryFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements TapeBackupRecoveryFinishedJobStateInfo {

	private String recoveredVm;
	/**
	 * Defaults to false, so a result reports a complete savepoint unless
	 * setIncompleteSavepoint(true) is called.
	 */
	private boolean incompleteSavepoint;
	private boolean guestToolsPrepared = true;

	public TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState jobState) {
		super(jobState);
		recoveredVm = null;
	}

	/**
	 * Stores the given value as the identifier that getRecoveredVmIdentifier returns.
	 */
	public TapeBackupRecoveryFinishedJobStateInfoImpl setRecoveredVm(String vmMor) {
		recoveredVm = vmMor;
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

	public TapeBackupRecoveryFinishedJobStateInfoImpl setGuestToolsPrepared(boolean guestToolsPrepared) {
		this.guestToolsPrepared = guestToolsPrepared;
		return this;
	}

	public boolean isGuestToolsPrepared() {
		return guestToolsPrepared;
	}
}
