/*
 * Detaches journal disks for either a replication job or a recovery job by choosing the
 * RealtimeReplicationUtils.doDetach overload that matches the state type. Any other state type
 * fails with INTERNAL_ERROR.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.execution;

import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;

public class DetachJournalDisksAction extends ActionBase {
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Unlike the attach action, these calls are not wrapped in handleException, so whatever
        // doDetach throws reaches the caller as it was thrown.
        if (state instanceof ReplicationState) {
            RealtimeReplicationUtils.doDetach((VmwareJobTicket)ticket, (ReplicationState)state);
        } else if (state instanceof RecoveryState) {
            RealtimeReplicationUtils.doDetach((VmwareJobTicket)ticket, (RecoveryState)state);
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Not supported state");
        }
    }
}
