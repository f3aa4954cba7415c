package com.ralvidex.nbr.controller.nas.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.ralvidex.nbr.controller.job.VmSaveFinishedJobStateInfoImpl;

/**
 * Finished-state result of a file share backup; the backup object stays null until
 * setBackupObject is called.
 */
public class FileShareBackupFinishedJobStateInfoImpl extends VmSaveFinishedJobStateInfoImpl {

	private NasPluginBackupObject backupObject = null;

	/**
	 * The no-argument form always reports SUCCEEDED; pass a state to report any other outcome.
	 */
	public FileShareBackupFinishedJobStateInfoImpl() {
		super(Job.JobState.SUCCEEDED);
	}

	public FileShareBackupFinishedJobStateInfoImpl(Job.JobState state) {
		super(state);
	}

	public NasPluginBackupObject getBackupObject() {
		return backupObject;
	}

	public FileShareBackupFinishedJobStateInfoImpl setBackupObject(NasPluginBackupObject backupObject) {
		this.backupObject = backupObject;
		return this;
	}
}
