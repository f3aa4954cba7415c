/*
 * Carries the outcome of a backup recovery job: the job state handed to the parent, the recovered
 * VM identifier (null until set), and whether guest tools were prepared (true unless cleared).
 */
package com.ralvidex.nbr.controller.proxmox.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

public class BackupRecoveryFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements BackupRecoveryFinishedJobStateInfo {

	private String			recoveredVmId;
	/**
	 * Starts as true, so a result reports prepared guest tools unless setGuestToolsPrepared(false)
	 * is called.
	 */
	private boolean guestToolsPrepared = true;

	public BackupRecoveryFinishedJobStateInfoImpl(Job.JobState jobState) {
		super(jobState);
		recoveredVmId = null;
	}

	/**
	 * Stores the given value as the identifier that getRecoveredVmIdentifier returns, and returns
	 * this so the setters can be chained after construction.
	 */
	public BackupRecoveryFinishedJobStateInfoImpl setRecoveredVm(String vmMor) {
		recoveredVmId = vmMor;
		return this;
	}

	public String getRecoveredVmIdentifier() {
		return recoveredVmId;
	}

	public BackupRecoveryFinishedJobStateInfoImpl setGuestToolsPrepared(boolean guestToolsPrepared) {
		this.guestToolsPrepared = guestToolsPrepared;
		return this;
	}

	public boolean isGuestToolsPrepared() {
		return guestToolsPrepared;
	}
}
