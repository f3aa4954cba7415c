/*
 * Result record for a finished realtime replication job. On top of the inherited job-save state,
 * it carries the replica VM, a session id and the snapshot creation time. Each setter returns
 * this, so a caller can build the record in one chained expression, and any field left unset reads
 * as null.
 */
package com.ralvidex.nbr.controller.vmware.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.VmSaveFinishedJobStateInfoImpl;

import org.joda.time.DateTime;

public class VmRealtimeReplicationJobStateInfoImpl extends VmSaveFinishedJobStateInfoImpl implements VmReplicationFinishedJobStateInfo {

	private JobObjectInfo vm = null;
	private String sessionId = null;

	private DateTime createdSnapshotTime;

	public VmRealtimeReplicationJobStateInfoImpl(Job.JobState state) {
		super(state);
	}

	@Override
	public JobObjectInfo getReplicaVm() {
		return vm;
	}

	/**
	 * Wraps the managed object reference and the display name into a new JobObjectInfo, replacing
	 * any earlier one.
	 */
	public VmRealtimeReplicationJobStateInfoImpl setReplicaVm(String vmMor, String vmName) {
		this.vm = new JobObjectInfo(vmMor, vmName);
		return this;
	}

	public String getSessionId() {
		return sessionId;
	}

	public VmRealtimeReplicationJobStateInfoImpl setSessionId(String sessionId) {
		this.sessionId = sessionId;
		return this;
	}

	@Override
	public DateTime getCreatedSnapshotTime() {
		return createdSnapshotTime;
	}

	/**
	 * Null is accepted here and simply leaves the getter returning null.
	 */
	public VmRealtimeReplicationJobStateInfoImpl setCreatedSnapshotTime(DateTime createdSnapshotTime) {
		this.createdSnapshotTime = createdSnapshotTime;
		return this;
	}
}
