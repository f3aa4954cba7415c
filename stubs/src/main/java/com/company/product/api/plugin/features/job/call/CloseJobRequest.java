// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;

public class CloseJobRequest {
    private Job job;
    private JobStopListener stopListener;
    private JobVolatileObjectListener jobVolatileObjectListener;
    private PluginEventListener jobEventListener;
    private JobCustomStateListener customStateListener;

    public Job getJob() {
        return job;
    }

    public CloseJobRequest setJob(Job job) {
        this.job = job;
        return this;
    }

    public JobStopListener getStopListener() {
        return stopListener;
    }

    public CloseJobRequest setStopListener(JobStopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public JobVolatileObjectListener getJobVolatileObjectListener() {
        return jobVolatileObjectListener;
    }

    public CloseJobRequest setJobVolatileObjectListener(JobVolatileObjectListener jobVolatileObjectListener) {
        this.jobVolatileObjectListener = jobVolatileObjectListener;
        return this;
    }

    public PluginEventListener getJobEventListener() {
        return jobEventListener;
    }

    public CloseJobRequest setJobEventListener(PluginEventListener jobEventListener) {
        this.jobEventListener = jobEventListener;
        return this;
    }

    public JobCustomStateListener getCustomStateListener() {
        return customStateListener;
    }

    public CloseJobRequest setCustomStateListener(JobCustomStateListener customStateListener) {
        this.customStateListener = customStateListener;
        return this;
    }
}
