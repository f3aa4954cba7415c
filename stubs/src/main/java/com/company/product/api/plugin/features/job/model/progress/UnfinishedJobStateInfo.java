// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.progress;

import com.company.product.api.plugin.features.job.model.Job;

public interface UnfinishedJobStateInfo {
    Job.JobState getState();

    String getStateMessage();

    Integer getProgress();

    long getTotalCopied();

    long getTotalCopiedUncompressed();
}
