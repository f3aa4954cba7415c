/*
 * Waits for a replica recovery session to leave the "running" state and then stops it. The action
 * proceeds only when the job has a selected time. doExecute then polls the journal service every
 * five seconds, using the session id held in RecoveryState. Whatever ends the polling, the finally
 * block runs doCleanup. doCleanup sends a stop request, clears the session id and closes the
 * journal. Throwables from the wait go to RealtimeReplicationUtils.handleException, whose result
 * is thrown.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.recover;

import static com.ralvidex.nbr.controller.PluginInfoService.Component.REALTIME_REPLICATION;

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
    public void execute(JobTicket jobTicket, ExecutionState<?> executionState) throws ActionException {
        try {
            VmwareJobTicket ticket = (VmwareJobTicket) jobTicket;
            VmRecoveryJob job = ticket.getReplicaRecoveryJob();
            // Without a selected time there is nothing to wait for, so the action only logs and
            // returns.
            if (null != job.getSelectedTime()) {
                doExecute(ticket, (RecoveryState) executionState);
            } else {
                PluginInfoService.getService().info(REALTIME_REPLICATION, "No run WaitForRecoveryCompletionAction");
            }
        } catch (Throwable t) {
            // Every throwable, including a StoppedActionException from polling, is converted by
            // handleException before it leaves the action.
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket) jobTicket, t);
        }
    }

    private void doExecute(VmwareJobTicket ticket, RecoveryState state) throws Exception {
        // An absent or empty session id returns before the try block is entered, so neither
        // polling nor cleanup happens.
        if (null == state.getRecoverySessionId() || state.getRecoverySessionId().isEmpty()) {
            return;
        }

        try {
            // Poll the recovery status until it is no longer running
            do {
                GetRecoveryStatusRequest request = createRequest(ticket, state);
                GetRecoveryStatusResponse response = (GetRecoveryStatusResponse) ticket.getJournalService().sendRequestToCleanup(request);
                if (!response.isSuccessful()) {
                    throw new RealtimeReplicationActionException(response, true);
                }

                String status = response.getState();
                // The sleep comes after the status is read, so even a first response that is
                // already not running costs one five-second wait before the loop ends.
                Thread.sleep(5 * 1000);

                // Checked after each sleep, so a stop request is noticed within about five seconds
                // and still passes through the finally block to cleanup.
                if (ticket.getStopToken().getStopFlag()) {
                    throw new StoppedActionException();
                }

                // Any status other than "running", including null, ends the loop, and the loop has
                // no attempt limit.
                if (!"running".equals(status)) {
                    break;
                }
            } while (true);
        } finally {
            // Cleanup runs on a normal finish and on every exception, including a failed status
            // response or a stop request.
            doCleanup(ticket, state);
        }
    }

    public void doCleanup(VmwareJobTicket ticket, RecoveryState state) {
        try {
            // doCleanup is public and repeats the guard, so it returns quietly when no session id
            // is held.
            if (null == state.getRecoverySessionId() || state.getRecoverySessionId().isEmpty()) {
                return;
            } else {
                StopRecoveryRequest request = createStopRequest(ticket, state);
                StopRecoveryResponse response = (StopRecoveryResponse) ticket.getJournalService().sendRequestToCleanup(request);

                // The reported session id is cleared before the response is checked, so it is
                // cleared even when stopping fails.
                ticket.getJobSessionListener().reportSessionId(null);
                if (!response.isSuccessful()) {
                    PluginInfoService.getService().error(REALTIME_REPLICATION, response.getErrorMessage());
                    throw new RealtimeReplicationActionException(response, true);
                } else {
                    PluginInfoService.getService().info(REALTIME_REPLICATION, "StopRecoveryRequest is successful");
                    // Clearing the id makes a later doCleanup call return at the guard instead of
                    // sending a second stop request.
                    state.setRecoverySessionId(null);
                    ticket.getJobSessionListener().reportSessionId(null);
                    RealtimeReplicationUtils.doCloseJournal(ticket, state);
                }
            }
        } catch (Throwable t) {
            // Failures are only logged, including the exception thrown for an unsuccessful stop,
            // so cleanup never replaces an exception from doExecute.
            PluginInfoService.getService().error(REALTIME_REPLICATION, t);
        }
    }

    private StopRecoveryRequest createStopRequest(VmwareJobTicket ticket, RecoveryState state) {
        StopRecoveryRequest request = new StopRecoveryRequest().setRecoverySessionId(state.getRecoverySessionId());
        // Each request gets its own id from the ticket, drawn using the current recovery state.
        request.setId(ticket.getNextRequestUuid(state));
        return request;
    }

    private GetRecoveryStatusRequest createRequest(VmwareJobTicket ticket, RecoveryState state) {
        // Status requests carry the same session id that the stop request later uses.
        GetRecoveryStatusRequest request = new GetRecoveryStatusRequest().setRecoverySessionId(state.getRecoverySessionId());
        request.setId(ticket.getNextRequestUuid(state));
        return request;
    }
}
