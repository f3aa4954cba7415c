/*
 * Finished-job state info for an EC2 replication, adding the replica UUID, the AMI ID and a
 * growing list of savepoint UUIDs to the base job state. The UUID and AMI start as null and the
 * list starts empty; each setter and addSavepoint returns this so calls can be chained.
 */
package com.ralvidex.nbr.controller.aws.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

import java.util.ArrayList;

public class Ec2ReplicationFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl
  implements AwsEc2ReplicationFinishedJobStateInfo {
  private String ami;
  private String uuid;
  private ArrayList<String> savepoints;

  public Ec2ReplicationFinishedJobStateInfoImpl(Job.JobState jobState) {
    super(jobState);
    this.ami = null;
    this.uuid = null;
    this.savepoints = new ArrayList<>();
  }

  @Override
  public String getReplicaUuid() {
    return uuid;
  }

  public Ec2ReplicationFinishedJobStateInfoImpl setReplicaUuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

    @Override
    public String getAmiId() {
        return ami;
    }

    public Ec2ReplicationFinishedJobStateInfoImpl setAmiId(String amiId) {
        this.ami = amiId;
        return this;
    }

  @Override
  public String[] getSavepointUuid() {
      // Builds a new array on each call, so changing the result does not touch the internal list;
      // with no savepoints added it returns an empty array, never null.
      return savepoints.toArray(new String[0]);
  }

  public Ec2ReplicationFinishedJobStateInfoImpl addSavepoint(String savepointUuid) {
      // Appends in call order with no duplicate or null check, so the same UUID added twice
      // appears twice.
      savepoints.add(savepointUuid);
      return this;
  }
}
