/*
 * Finished-job state info for an EC2 instance recovery, adding the recovered instance ID to the
 * job state held by the base class. The ID starts as null and is set through a setter that returns
 * this, so it can be chained after construction.
 */
package com.ralvidex.nbr.controller.aws.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

public class Ec2InstanceRecoveryFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl
  implements AwsEc2InstanceRecoveryFinishedJobStateInfo
{
  private String instanceId;

  public Ec2InstanceRecoveryFinishedJobStateInfoImpl(Job.JobState jobState) {
    super(jobState);
    this.instanceId = null;
  }

  @Override
  public String getRecoveredInstanceId() {
    return instanceId;
  }

  public Ec2InstanceRecoveryFinishedJobStateInfoImpl setRecoveredInstanceId(String instanceId) {
    this.instanceId = instanceId;
    return this;
  }
}
