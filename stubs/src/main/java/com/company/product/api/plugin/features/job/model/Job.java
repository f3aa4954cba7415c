// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model;

import org.joda.time.DateTime;

public class Job {
    public enum JobState {
        RUNNING, DATA_COPY, SUCCEEDED, FAILED, STOPPED
    }

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private JobState state;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DateTime getJobStartDate() {
        return jobStartDate;
    }

    public void setJobStartDate(DateTime jobStartDate) {
        this.jobStartDate = jobStartDate;
    }

    public JobState getState() {
        return state;
    }

    public void setState(JobState state) {
        this.state = state;
    }

    public String getFormattedJobStartDate() {
        return null == jobStartDate ? null : jobStartDate.toString("yyyy-MM-dd HH:mm:ss");
    }
}
