package com.ralvidex.nbr.controller.proxmox.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.VmSaveFinishedJobStateInfoImpl;

import org.joda.time.DateTime;

/**
 * Finished-state info for replication, carrying the replica VM and the time the snapshot was
 * created.
 */
public class VmReplicationFinishedJobStateInfoImpl extends VmSaveFinishedJobStateInfoImpl implements VmReplicationFinishedJobStateInfo {

    /**
     * Stays null until setReplicaVm is called, and getReplicaVm returns null until then.
     */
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
     * Returns this so setters can be chained.
     */
    public VmReplicationFinishedJobStateInfoImpl setReplicaVm(String id, String name) {
        vm = new JobObjectInfo(id, name);
        return this;
    }

    @Override
    public DateTime getCreatedSnapshotTime() {
        return this.createdSnapshotTime;
    }

    public VmReplicationFinishedJobStateInfoImpl setCreatedSnapshotTime(DateTime createdSnapshotTime) {
        this.createdSnapshotTime = createdSnapshotTime;
        return this;
    }

}
