/*
 * Starts a recovery session on the journal service for a replicated VM at the user-selected point
 * in time, and stops that session again when the job commits or cleans up. execute checks for a
 * selected time, and doExecute holds the optional transporter lock around the recovery call. A
 * successful response's session id is kept in the RecoveryState so doCleanup can later send a stop
 * request for it. When the service reports that a session is already running, that session is
 * stopped, the journal closed and the recovery retried once. The disk map sent with the request is
 * read from the same RecoveryState.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.recover;

import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.RecoverVmRequest;
import com.company.product.api.plugin.features.realtime.replication.call.RecoverVmResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryResponse;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJobImpl;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.RealtimeReplicationActionException;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;

public class RealtimeReplicaRecoverAction extends ActionBase {
    public RealtimeReplicaRecoverAction() {
    }

    /**
     * Does nothing when the recovery job has no selected time. Any error, including ones from the
     * lock or remote calls, is passed through RealtimeReplicationUtils.handleException, and the
     * exception it returns is thrown.
     */
    public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        try {
            VmRecoveryJob recoveryJob = ((VmwareJobTicket) ticket).getReplicaRecoveryJob();
            if (recoveryJob.getSelectedTime() != null) {
                this.doExecute((VmwareJobTicket) ticket, (RecoveryState) state);
            }
        } catch (Throwable t) {
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket) ticket, t);
        }
    }

    private void doExecute(final VmwareJobTicket ticket, final RecoveryState state) throws Exception {
        Lock lock = ticket.getReplicaRecoveryJob().getTransporterExclusiveLock();

        // Once the lock is taken, the finally releases it on every path, including the early return
        // after a successful retry and any thrown exception.
        try {
            if (lock != null) {
                lock.lock();
            }
        } catch (LockException e) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_EXCLUSIVE_LOCK, e.getMessage());
        }
        try {
            RecoverVmResponse response = recoveryVm(ticket, state);
            if (!response.isSuccessful()) {
                // A recovery session is already running: stop it, close the journal and retry once
                if (response.getError() == Constants.ERROR.RECOVERY_SESSION_RUNNING) {
                    // The stop targets the session id the failed response reported. Its request id
                    // is the ticket uuid joined by "-" to the next remote call index from the
                    // state, for example "uuid-3".
                    StopRecoveryRequest requestStopRecovery = (new StopRecoveryRequest()).setRecoverySessionId(response.getSessionId());
                    requestStopRecovery.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex());
                    StopRecoveryResponse responseStopRecovery = (StopRecoveryResponse) ticket.getJournalService().sendRequestToCleanup(requestStopRecovery);
                    if (responseStopRecovery.isSuccessful()) {
                        CloseJournalResponse responseCloseJournal = RealtimeReplicationUtils.doCloseJournal(ticket, state);
                        if (responseCloseJournal.isSuccessful()) {
                            // Only reached when both the stop and the journal close succeed; there
                            // is no second retry after this one.
                            response = recoveryVm(ticket, state);
                            if (response.isSuccessful()) {
                                this.updateRecoverySessionId(ticket, state, response);
                                return;
                            }
                        }
                    }
                }

                // Reached for any failed first attempt whose stop, close or retry did not succeed.
                // The exception carries the latest response, so a failed retry reports its own
                // error rather than the first one.
                PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, "RecoveryVM with error: {0}", new Object[]{response.getErrorMessage()});
                throw new RealtimeReplicationActionException(response, true);
            }

            this.updateRecoverySessionId(ticket, state, response);
        } finally {
            if (lock != null) {
                lock.unlock();
            }

        }

    }

    /**
     * Stores the session id in the state even when it is null, which makes doCleanup skip the
     * stop. The listener is told only when both it and the id are present.
     */
    private void updateRecoverySessionId(final VmwareJobTicket ticket, final RecoveryState recoveryState, final RecoverVmResponse response) {
        PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "RecoveryVM is successful", new Object[0]);
        recoveryState.setRecoverySessionId(response.getSessionId());
        if (ticket.getJobSessionListener() != null && response.getSessionId() != null) {
            ticket.getJobSessionListener().reportSessionId(response.getSessionId());
        }

    }

    /**
     * The slot check runs before each attempt, including the retry, so a check failure aborts
     * without sending the request.
     */
    private RecoverVmResponse recoveryVm(final VmwareJobTicket ticket, final RecoveryState state) throws Exception {
        RealtimeReplicationUtils.checkSlotRemainsRecovery(ticket);
        RecoverVmRequest request = this.createRequest(ticket, state);
        RecoverVmResponse response = (RecoverVmResponse) ticket.getJournalService().sendRequestToCleanup(request);
        return response;
    }

    /**
     * Uses the source host credentials, the thumbprint of the ticket's VMware source connection,
     * the selected time, the journal extent id and the disk pairs already stored in the state. Any
     * failure while building it becomes an INTERNAL_ERROR ActionException.
     */
    private RecoverVmRequest createRequest(final VmwareJobTicket ticket, final RecoveryState state) throws ActionException {
        try {
            RecoverVmRequest request = new RecoverVmRequest();
            VmRecoveryJobImpl recoveryJob = (VmRecoveryJobImpl) ticket.getReplicaRecoveryJob();
            VmwareHypervisorHostInfo sourceHostInfo = recoveryJob.getSourceHostInfo();
            VmwareService vmwareSource = ticket.getVmwareSource();
            String thumbprint = vmwareSource.getThumbprint();
            request.setHost(sourceHostInfo.getHost()).setUsername(sourceHostInfo.getUsername()).setPassword(sourceHostInfo.getPassword()).setPort(sourceHostInfo.getPort()).setVmMorId(recoveryJob.getSourceVm().getIdentifier()).setThumbprint(thumbprint).setTime(recoveryJob.getSelectedTime()).setJournalExtentId(recoveryJob.getJournalExtentId()).setDisksMap(state.getDisksPair());
            // Unlike the stop requests, the id here comes from ticket.getNextRequestUuid(state).
            request.setId(ticket.getNextRequestUuid(state));
            return request;
        } catch (Exception ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Commit and cleanup both run the same stop logic and only log failures, so neither fails the
     * job. Commit logs the full throwable, while cleanup logs only its message.
     */
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            this.doCleanup((VmwareJobTicket) ticket, (RecoveryState) state);
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, t);
        }

    }

    public void cleanup(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        try {
            this.doCleanup((VmwareJobTicket) ticket, (RecoveryState) state);
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, t.getMessage(), new Object[0]);
        }

    }

    /**
     * Sends a stop only when a non-empty session id was recorded by updateRecoverySessionId, then
     * reports a null session id to the listener. The id kept in the state is not cleared here.
     */
    void doCleanup(final VmwareJobTicket ticket, final RecoveryState state) throws Exception {
        if (state.getRecoverySessionId() != null && !state.getRecoverySessionId().isEmpty()) {
            StopRecoveryRequest request = this.createStopRequest(ticket, state);
            ticket.getJournalService().sendRequestToCleanup(request);
            ticket.getJobSessionListener().reportSessionId(null);
        }

    }

    private StopRecoveryRequest createStopRequest(final VmwareJobTicket jobTicket, final RecoveryState recoveryContext) {
        StopRecoveryRequest request = (new StopRecoveryRequest()).setRecoverySessionId(recoveryContext.getRecoverySessionId());
        request.setId(jobTicket.getUuid() + "-" + recoveryContext.nextRemoteCallIndex());
        return request;
    }
}
