/*
 * Carries the outcome of a finished backup copy job: the job state goes to the superclass, and
 * this class adds the backup object that was produced and a flag for a savepoint left incomplete.
 * The setters return this, so callers can chain them after construction.
 */
package com.ralvidex.nbr.controller.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.ralvidex.nbr.controller.job.VmSaveFinishedJobStateInfoImpl;

public class BackupCopyFinishedJobStateInfoImpl extends VmSaveFinishedJobStateInfoImpl implements BackupCopyFinishedJobStateInfo {

	private AbstractPluginBackupObject backupObject = null;

	private boolean incompleteSavepoint;

	/**
	 * The no-argument form sets the state to SUCCEEDED. The backup object then stays null until
	 * setBackupObject is called.
	 */
	public BackupCopyFinishedJobStateInfoImpl() {

		super(Job.JobState.SUCCEEDED);
	}

	public BackupCopyFinishedJobStateInfoImpl(Job.JobState jobState) {

		super(jobState);
	}

	@Override
	public AbstractPluginBackupObject getBackupObject() {
		return backupObject;
	}

	public BackupCopyFinishedJobStateInfoImpl setBackupObject(AbstractPluginBackupObject backupObject) {

		this.backupObject = backupObject;

		return this;
	}

	@Override
	public boolean isIncompleteSavepoint() {
		return this.incompleteSavepoint;
	}

	public BackupCopyFinishedJobStateInfoImpl setIncompleteSavepoint(boolean isIncompleteSavepoint) {

		this.incompleteSavepoint = isIncompleteSavepoint;
		return this;
	}

}
