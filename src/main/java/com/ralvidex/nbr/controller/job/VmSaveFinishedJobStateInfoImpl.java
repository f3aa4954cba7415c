/*
 * Finished-job state for a VM save that also collects the identifiers of the savepoints created.
 * Null savepoints are skipped. getSavepointUuid returns a new array in insertion order on each
 * call, so changing the array does not touch the stored list.
 */
package com.ralvidex.nbr.controller.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.VmSaveFinishedJobStateInfo;

import java.util.ArrayList;

public class VmSaveFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements
				VmSaveFinishedJobStateInfo {
	private ArrayList<String> savepoints = new ArrayList<String>();

	public VmSaveFinishedJobStateInfoImpl (Job.JobState state) {
		super(state);
	}

	@Override
	public String[] getSavepointUuid () {
		return savepoints.toArray(new String[0]);
	}

	public VmSaveFinishedJobStateInfoImpl addSavepoint (String savepoint) {
		if (null != savepoint) {
			savepoints.add(savepoint);
		}
		return this;
	}

}
