/*
 * Finished-job state for an EC2 instance backup that also carries the backup object the run
 * produced. The no-argument constructor reports SUCCEEDED, and setBackupObject returns this so it
 * can be chained after construction.
 */
package com.ralvidex.nbr.controller.aws.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.VmBackupFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.ralvidex.nbr.controller.job.VmSaveFinishedJobStateInfoImpl;

public class Ec2InstanceBackupFinishedJobStateInfoImpl extends VmSaveFinishedJobStateInfoImpl implements VmBackupFinishedJobStateInfo {
    /**
     * Null until setBackupObject is called; the getter returns whatever was last set.
     */
    private AwsPluginBackupObject backupObject = null;
    
    public Ec2InstanceBackupFinishedJobStateInfoImpl() {
        this(Job.JobState.SUCCEEDED);
    }

    public Ec2InstanceBackupFinishedJobStateInfoImpl(Job.JobState jobState) {
        super(jobState);
    }

    @Override
    public AwsPluginBackupObject getBackupObject() {
        return backupObject;
    }

    public Ec2InstanceBackupFinishedJobStateInfoImpl setBackupObject(AwsPluginBackupObject object) {
        backupObject = object;
        return this;
    }
}
