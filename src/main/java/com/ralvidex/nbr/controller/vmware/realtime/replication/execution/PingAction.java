/*
 * Checks that the I/O filter daemon answers: a ping built from the ticket's daemon host info is
 * sent, a successful reply's session id is stored in the ReplicationState, and an unsuccessful one
 * fails the action.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.execution;

import com.company.product.api.plugin.features.realtime.replication.call.PingRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;

public class PingAction extends ActionBase {

    /**
     * Performs the job-specific operation required
     *
     * @param ticket info about the current job
     * @param state state of the job
     * @throws ActionException may contain information about the failure reason and resolution
     */
    @Override
    public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        // Catches Exception rather than Throwable, so Errors escape without going through
        // handleException, unlike MonitorSnapshotAction.
        try {
            doExecute((VmwareJobTicket) ticket, (ReplicationState) state);
        } catch (Exception t) {
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket) ticket, t);
        }
    }

    private void doExecute(final VmwareJobTicket ticket, final ReplicationState state) throws Exception {
        final PingRequest request = new PingRequest(ticket.getIoFilterDaemonHostInfo());
        final PingResponse response = (PingResponse) ticket.getIoFilterDaemon().sendRequest(request);
        if (response.isSuccessful()) {
            // Stores the session id the daemon reports in the state.
            state.setSessionId(response.getSessionId());
        } else {
            // Flagged false: the failure comes from the I/O filter daemon, not the journal
            // service.
            throw new RealtimeReplicationActionException(response, false);
        }
    }
}
