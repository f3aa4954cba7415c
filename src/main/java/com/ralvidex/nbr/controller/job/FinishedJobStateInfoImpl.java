/*
 * Holds the final state of a finished job and the copied byte totals, compressed and uncompressed.
 * Both totals start at zero until set. The setters return this so calls can be chained. The state
 * message is always empty.
 */
package com.ralvidex.nbr.controller.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

public class FinishedJobStateInfoImpl implements FinishedJobStateInfo {
    protected Job.JobState state;
    protected long copied;
    protected long copiedUncompressed;

    public FinishedJobStateInfoImpl (Job.JobState state) {
        this.state = state;
        copied = 0;
        copiedUncompressed = 0;
    }

    @Override
    public long getTotalCopied () {
        return copied;
    }

    @Override
    public long getTotalCopiedUncompressed () {
        return copiedUncompressed;
    }

    public FinishedJobStateInfoImpl setTotalCopied (long copied) {
        this.copied = copied;
        return this;
    }

    public FinishedJobStateInfoImpl setTotalCopiedUncompressed (long copiedUncompressed) {
        this.copiedUncompressed = copiedUncompressed;
        return this;
    }

    @Override
    public Job.JobState getState () {
        return state;
    }

    public FinishedJobStateInfoImpl setState (Job.JobState state) {
        this.state = state;
        return this;
    }

    @Override
    public String getStateMessage () {
        return "";
    }
}
