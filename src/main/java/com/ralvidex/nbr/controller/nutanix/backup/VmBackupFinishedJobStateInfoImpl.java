/*
 * Carries the outcome of a finished VM backup job, adding the produced backup object to the state
 * handled by the save-result superclass. The no-argument constructor marks the job SUCCEEDED,
 * while the other takes the state from the caller.
 */
package com.ralvidex.nbr.controller.nutanix.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.ralvidex.nbr.controller.job.VmSaveFinishedJobStateInfoImpl;

public class VmBackupFinishedJobStateInfoImpl extends VmSaveFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo{

	/**
	 * Stays null until setBackupObject is called, so getBackupObject returns null for a result
	 * built without it.
	 */
	private NutanixPluginBackupObject backupObject = null;

	public VmBackupFinishedJobStateInfoImpl() {
		super(Job.JobState.SUCCEEDED);
	}

	public VmBackupFinishedJobStateInfoImpl(Job.JobState state) {
		super(state);
	}

	@Override
	public NutanixPluginBackupObject getBackupObject() {
		return backupObject;
	}

	/**
	 * Returns this so the setter can be chained right after either constructor.
	 */
	public VmBackupFinishedJobStateInfoImpl setBackupObject(NutanixPluginBackupObject backupObject) {
		this.backupObject = backupObject;
		return this;
	}
}
