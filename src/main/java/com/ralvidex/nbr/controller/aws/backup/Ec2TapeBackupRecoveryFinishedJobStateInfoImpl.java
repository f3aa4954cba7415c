/*
 * Finished-job state for an EC2 tape backup recovery, adding the recovered instance id and a flag
 * marking an incomplete savepoint. Both setters return this, so they can be chained directly after
 * the constructor.
 */
package com.ralvidex.nbr.controller.aws.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryFinishedJobStateInfo;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

public class Ec2TapeBackupRecoveryFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl implements AwsEc2TapeBackupRecoveryFinishedJobStateInfo {
    private String instanceId = null;
    /**
     * Has no initializer, so it reads false unless setIncompleteSavepoint(true) is called;
     * instanceId likewise stays null until set.
     */
    private boolean incompleteSavepoint;
    
    public Ec2TapeBackupRecoveryFinishedJobStateInfoImpl(Job.JobState jobState) {
        super(jobState);
    }

    @Override
    public String getRecoveredInstanceId() {
        return instanceId;
    }

    public Ec2TapeBackupRecoveryFinishedJobStateInfoImpl setRecoveredInstanceId(String id) {
        instanceId = id;
        return this;
    }

    @Override
    public boolean isIncompleteSavepoint() {
        return incompleteSavepoint;
    }

    public Ec2TapeBackupRecoveryFinishedJobStateInfoImpl setIncompleteSavepoint(boolean incompleteSavepoint) {
        this.incompleteSavepoint = incompleteSavepoint;
        return this;
    }
}
