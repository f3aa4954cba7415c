// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.progress;

import com.company.product.api.plugin.features.job.model.Job;

public interface FinishedJobStateInfo {
    Job.JobState getState();

    String getStateMessage();

    long getTotalCopied();

    long getTotalCopiedUncompressed();
}
