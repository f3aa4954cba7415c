package com.ralvidex.nbr.controller.physical.backup;

import com.company.product.api.plugin.features.job.model.Job;
import com.ralvidex.nbr.controller.job.FinishedJobStateInfoImpl;

/**
 * Finished-job result for a bare metal recovery: the job state and the amount of data copied.
 */
public class BmrFinishedJobStateInfoImpl extends FinishedJobStateInfoImpl {

    public BmrFinishedJobStateInfoImpl(Job.JobState state) {
        super(state);
    }
}
