// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.features.job.model.listeners.JobStorageSnapshotListener;
import com.company.product.api.plugin.features.job.model.listeners.JobSessionListener;
import com.company.product.api.plugin.factory.services.notification.SkippedItemsReportEventListener;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;

public class ExecuteJobRequest {
    private SkippedItemsReportEventListener skippedItemsReportEventListener;
    private Job job;
    private JobStopListener jobStopListener;
    private JobProgressListener jobProgressListener;
    private JobVolatileObjectListener jobVolatileObjectListener;
    private PluginEventListener jobEventListener;
    private JobCustomStateListener customStateListener;
    private QuiescingService quiescingService;
    private PluginLockService lockService;
    private JobSavepointMetadataListener jobSavepointMetadataListener;
    private JobSessionListener jobSessionListener;
    private JobStorageSnapshotListener jobStorageSnapshotListener;

    public QuiescingService getQuiescingService() {
        return quiescingService;
    }

    public ExecuteJobRequest setQuiescingService(QuiescingService quiescingService) {
        this.quiescingService = quiescingService;
        return this;
    }

    public PluginLockService getLockService() {
        return lockService;
    }

    public ExecuteJobRequest setLockService(PluginLockService lockService) {
        this.lockService = lockService;
        return this;
    }

    public JobSavepointMetadataListener getJobSavepointMetadataListener() {
        return jobSavepointMetadataListener;
    }

    public ExecuteJobRequest setJobSavepointMetadataListener(JobSavepointMetadataListener jobSavepointMetadataListener) {
        this.jobSavepointMetadataListener = jobSavepointMetadataListener;
        return this;
    }

    public Job getJob() {
        return job;
    }

    public ExecuteJobRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public JobStopListener getJobStopListener() {
        return jobStopListener;
    }

    public ExecuteJobRequest setJobStopListener(JobStopListener jobStopListener) {
        this.jobStopListener = jobStopListener;
        return this;
    }

    public JobProgressListener getJobProgressListener() {
        return jobProgressListener;
    }

    public ExecuteJobRequest setJobProgressListener(JobProgressListener jobProgressListener) {
        this.jobProgressListener = jobProgressListener;
        return this;
    }

    public JobVolatileObjectListener getJobVolatileObjectListener() {
        return jobVolatileObjectListener;
    }

    public ExecuteJobRequest setJobVolatileObjectListener(JobVolatileObjectListener jobVolatileObjectListener) {
        this.jobVolatileObjectListener = jobVolatileObjectListener;
        return this;
    }

    public PluginEventListener getJobEventListener() {
        return jobEventListener;
    }

    public ExecuteJobRequest setJobEventListener(PluginEventListener jobEventListener) {
        this.jobEventListener = jobEventListener;
        return this;
    }

    public JobCustomStateListener getCustomStateListener() {
        return customStateListener;
    }

    public ExecuteJobRequest setCustomStateListener(JobCustomStateListener customStateListener) {
        this.customStateListener = customStateListener;
        return this;
    }

    public SkippedItemsReportEventListener getSkippedItemsReportEventListener() {
        return skippedItemsReportEventListener;
    }

    public ExecuteJobRequest setSkippedItemsReportEventListener(SkippedItemsReportEventListener skippedItemsReportEventListener) {
        this.skippedItemsReportEventListener = skippedItemsReportEventListener;
        return this;
    }

    public JobSessionListener getJobSessionListener() {
        return jobSessionListener;
    }

    public ExecuteJobRequest setJobSessionListener(JobSessionListener jobSessionListener) {
        this.jobSessionListener = jobSessionListener;
        return this;
    }

    public JobStorageSnapshotListener getJobStorageSnapshotListener() {
        return jobStorageSnapshotListener;
    }

    public ExecuteJobRequest setJobStorageSnapshotListener(JobStorageSnapshotListener jobStorageSnapshotListener) {
        this.jobStorageSnapshotListener = jobStorageSnapshotListener;
        return this;
    }
}
