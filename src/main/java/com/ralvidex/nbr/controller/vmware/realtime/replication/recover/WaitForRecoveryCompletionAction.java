/*
 * Waits for a real-time replication recovery session to finish by polling its status through the
 * journal service, then stops the session. Polling runs only when the job has a selected time and
 * the state holds a non-empty recovery session id. Each poll is followed by a five-second sleep
 * and a stop-token check, and a stop request ends the wait with StoppedActionException. doCleanup
 * is public and is also called when polling ends; it sends a stop request and clears the session
 * id only on success, logging rather than throwing any failure.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.recover;

import com.company.product.api.plugin.features.realtime.replication.call.GetRecoveryStatusRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetRecoveryStatusResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryResponse;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.execution.DataActionBase;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.RealtimeReplicationActionException;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;

public class WaitForRecoveryCompletionAction extends DataActionBase {

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            final VmRecoveryJob recoveryJob = ((VmwareJobTicket)ticket).getReplicaRecoveryJob();
            if (recoveryJob.getSelectedTime() != null) {
                doExecute((VmwareJobTicket) ticket, (RecoveryState) state);
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "No run WaitForRecoveryCompletionAction");
            }
        } catch (Throwable t) {
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket) ticket, t);
        }
    }

    private void doExecute(VmwareJobTicket ticket, RecoveryState state) throws Exception {

        // With no session id there is nothing to poll and nothing to stop, so both steps are
        // skipped.
        if (state.getRecoverySessionId() == null || state.getRecoverySessionId().isEmpty()) {
            return;
        }

        String status;
        // At least one status request is always sent, each with a fresh request id. A
        // non-successful response ends the wait with an exception, and the session is not stopped
        // here.
        do {

            GetRecoveryStatusRequest request = createRequest(ticket, state);
            GetRecoveryStatusResponse response = (GetRecoveryStatusResponse) ticket.getJournalService().sendRequest(request);

            if (!response.isSuccessful()) {
                throw new RealtimeReplicationActionException(response, true);
            }

            status = response.getState();

            // The sleep follows every response, including the final non-running one. Example:
            // statuses "running", "running", "done" mean three requests and about fifteen seconds
            // of sleeping.
            Thread.sleep(5000);

            // The stop flag is read only after the sleep, so a stop can take up to five seconds
            // plus one request to be noticed.
            if (ticket.getStopToken().getStopFlag()) {
                throw new StoppedActionException();
            }

        } while ("running".equals(status));

        // Any status other than exactly "running", null included, ends the loop, and the session
        // is stopped right away.
        doCleanup(ticket, state);
    }

    /**
     * After a successful stop the session id is null, so a repeated call returns at the first
     * check without sending anything.
     */
    public void doCleanup(VmwareJobTicket ticket, RecoveryState state) {

        try {
            if (state.getRecoverySessionId() == null || state.getRecoverySessionId().isEmpty()) {
                return;
            }

            StopRecoveryRequest request = createStopRequest(ticket, state);

            StopRecoveryResponse response = (StopRecoveryResponse) ticket.getJournalService().sendRequestToCleanup(request);
            if (!response.isSuccessful()) {
                PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, response.getErrorMessage());
                // This throw is caught below and logged, so a failed stop leaves the session id
                // set for a later cleanup call.
                throw new RealtimeReplicationActionException(response, true);
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "StopRecoveryRequest is successful");
            }

            // The id is cleared only after a successful stop response.
            state.setRecoverySessionId(null);

        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, t);
        }
    }

    /**
     * The id comes from the same per-state request uuid source as the status requests.
     */
    private StopRecoveryRequest createStopRequest(VmwareJobTicket ticket, RecoveryState state) {
        StopRecoveryRequest request = new StopRecoveryRequest().setRecoverySessionId(state.getRecoverySessionId());
        request.setId(ticket.getNextRequestUuid(state));
        return request;
    }

    private GetRecoveryStatusRequest createRequest(VmwareJobTicket ticket, RecoveryState state) {
        GetRecoveryStatusRequest request = new GetRecoveryStatusRequest().setRecoverySessionId(state.getRecoverySessionId());
        request.setId(ticket.getNextRequestUuid(state));
        return request;
    }
}
