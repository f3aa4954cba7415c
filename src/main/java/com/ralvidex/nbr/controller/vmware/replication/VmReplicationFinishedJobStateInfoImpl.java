/*
 * Result record for a finished replication job, carrying the replica VM and the snapshot creation
 * time on top of the inherited job-save state; it has no session id. Its setters return this for
 * chaining, and both fields stay null until set.
 */
package com.ralvidex.nbr.controller.vmware.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.VmSaveFinishedJobStateInfoImpl;

import org.joda.time.DateTime;

public class VmReplicationFinishedJobStateInfoImpl extends VmSaveFinishedJobStateInfoImpl implements VmReplicationFinishedJobStateInfo {

	private JobObjectInfo vm = null;

	private DateTime createdSnapshotTime;

	public VmReplicationFinishedJobStateInfoImpl(Job.JobState state) {
		super(state);
	}

	@Override
	public JobObjectInfo getReplicaVm() {
		return vm;
	}

	/**
	 * Each call builds a fresh JobObjectInfo from the reference and name, replacing the previous
	 * one.
	 */
	public VmReplicationFinishedJobStateInfoImpl setReplicaVm(String vmMor, String vmName) {
		this.vm = new JobObjectInfo(vmMor, vmName);
		return this;
	}
	@Override
	public DateTime getCreatedSnapshotTime() {
		return createdSnapshotTime;
	}

	public VmReplicationFinishedJobStateInfoImpl setCreatedSnapshotTime(DateTime createdSnapshotTime) {
		this.createdSnapshotTime = createdSnapshotTime;
		return this;
	}
}
