/*
 * Reuses the inherited snapshot creation and cleanup but empties commit. Commit therefore neither
 * removes the snapshot nor stores the change version.
 */
package com.ralvidex.nbr.controller.vmware.execution.ssh;

import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class PrepareSnapshotSourceAction extends SnapshotSourceAction {

    @Override
    public void commit( JobTicket ticket, ExecutionState<?> state ) {
    }

}
