// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/** Outcome of a replication: the replica AMI, the replica's id and the savepoints made. */
public interface AwsEc2ReplicationFinishedJobStateInfo extends FinishedJobStateInfo {
    String getReplicaUuid();

    String getAmiId();

    String[] getSavepointUuid();
}
