/*
 * Stop token that asks the job's stop listener on every call. It keeps no cached flag, so each
 * result shows the listener's current state.
 */
package com.ralvidex.nbr.controller.job;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;

public class JobStopToken implements IStopToken {
    private JobStopListener stopListener;

    public JobStopToken(JobStopListener stopListener) {
        this.stopListener = stopListener;
    }

    @Override
    public Boolean getStopFlag() {
        return stopListener.isStopped();
    }
}
