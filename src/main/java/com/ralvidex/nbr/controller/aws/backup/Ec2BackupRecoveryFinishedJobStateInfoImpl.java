/*
 * Carries the final state of an EC2 backup recovery job, together with the id of the instance it
 * recovered, which is set through a chaining setter.
 */
package com.ralvidex.nbr.controller.aws.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

public class Ec2BackupRecoveryFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements AwsEc2BackupRecoveryFinishedJobStateInfo {
    /**
     * Stays null until setRecoveredInstanceId is called, and the getter returns the value as
     * stored.
     */
    private String instanceId = null;
    
    public Ec2BackupRecoveryFinishedJobStateInfoImpl(Job.JobState jobState) {
        super(jobState);
    }

    @Override
    public String getRecoveredInstanceId() {
        return instanceId;
    }

    public Ec2BackupRecoveryFinishedJobStateInfoImpl setRecoveredInstanceId(String id) {
        instanceId = id;
        return this;
    }
}
