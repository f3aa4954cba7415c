/*
 * Job ticket for Office365 backup jobs. Cleanup does nothing, the change-tracking mode comes from
 * the job unless the state forces proprietary tracking, and an optional skipped-items listener is
 * attached fluently.
 */
package com.ralvidex.nbr.controller.office365.job;

import com.company.product.api.plugin.factory.services.notification.SkippedItemsReportEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class Office365JobTicket extends JobTicket {
    protected SkippedItemsReportEventListener skippedItemsReportEvent;
    
    public Office365JobTicket(StatefulJob job, JobStopListener jobStopListener) {
        super(job, jobStopListener);
    }
    
    @Override
    public void cleanup() { }
    
    @Override
    public JobConstants.DIFF_TRACKING_MODE changesTrackingMode(ExecutionState<?> state) {
        // The casts need the state to be the Office365 ExecutionState and the job an
        // Office365BackupJob, otherwise a ClassCastException is thrown. If the flag is false the
        // job's own differential mode is used; if it is true the base ticket's choice applies.
        if (!((com.ralvidex.nbr.controller.office365.state.ExecutionState) state).isForceProprietaryTracking())
            return ((Office365BackupJob) job).getDifferentialTrackingMode();
        else
            return super.changesTrackingMode(state);
    }
    
    /**
     * Returns this ticket so the call can be chained after construction. The listener stays null
     * until this is called.
     */
    public JobTicket withSkippedItemsReportEventListener(SkippedItemsReportEventListener skippedItemsReportEventListener) {
        this.skippedItemsReportEvent = skippedItemsReportEventListener;
        
        return this;
    }
    
    public SkippedItemsReportEventListener getSkippedItemsReportEvent() {
        return skippedItemsReportEvent;
    }
}
