// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.model.progress.VmSaveFinishedJobStateInfo;

import org.joda.time.DateTime;

public interface VmReplicationFinishedJobStateInfo extends VmSaveFinishedJobStateInfo {
    JobObjectInfo getReplicaVm();

    DateTime getCreatedSnapshotTime();
}
