// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.misc.EndpointInfo;

public class CleanupJobRequest {
    public enum JOB_TYPE {
        BACKUP, REPLICATION, BACKUP_COPY, FILE_LEVEL
    }

    private JOB_TYPE jobType;
    private byte[] customState;
    private EndpointInfo endpointInfo;
    private AbstractPluginBackupObject.SOURCE_TYPE sourceType;

    public JOB_TYPE getJobType() {
        return jobType;
    }

    public CleanupJobRequest setJobType(JOB_TYPE jobType) {
        this.jobType = jobType;
        return this;
    }

    public byte[] getCustomState() {
        return customState;
    }

    public CleanupJobRequest setCustomState(byte[] customState) {
        this.customState = customState;
        return this;
    }

    public EndpointInfo getEndpointInfo() {
        return endpointInfo;
    }

    public CleanupJobRequest setEndpointInfo(EndpointInfo endpointInfo) {
        this.endpointInfo = endpointInfo;
        return this;
    }

    /** For a backup copy: the kind of the source backup, which picks the state layout. */
    public AbstractPluginBackupObject.SOURCE_TYPE getSourceType() {
        return sourceType;
    }

    public CleanupJobRequest setSourceType(AbstractPluginBackupObject.SOURCE_TYPE sourceType) {
        this.sourceType = sourceType;
        return this;
    }
}
