/*
 * Reuses the snapshot source action unchanged, except that commit does nothing, so committing
 * leaves state as it is.
 */
package com.ralvidex.nbr.controller.vmware.execution;

import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class PrepareSnapshotSourceAction extends SnapshotSourceAction {

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) {
        // nothing to commit for this action
    }
}
