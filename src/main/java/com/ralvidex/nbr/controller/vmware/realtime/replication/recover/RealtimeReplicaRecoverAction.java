/*
 * Starts a journal-based VM recovery session for a replica when the recovery job has a selected
 * time, and stops that session afterwards. execute checks for free recovery slots and sends a
 * RecoverVmRequest built from the source host credentials, the thumbprint, the selected time, the
 * journal extent and the disk map, under the job's transporter-exclusive lock when one exists. The
 * session id from the response is kept in the recovery state. commit and cleanup both send a stop
 * request for that session, and neither lets a failure escape.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.recover;

import com.company.product.api.plugin.features.realtime.replication.call.RecoverVmRequest;
import com.company.product.api.plugin.features.realtime.replication.call.RecoverVmResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryRequest;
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

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            VmRecoveryJob recoveryJob = ((VmwareJobTicket)ticket).getReplicaRecoveryJob();
            // Without a selected time nothing is sent and no session id is stored, so commit and
            // cleanup later do nothing.
            if (recoveryJob.getSelectedTime() != null) {
                doExecute((VmwareJobTicket)ticket, (RecoveryState) state);
            }

        }
        catch (Throwable t) {
            // Every failure, including ActionException from doExecute, goes through
            // handleException.
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket)ticket, t);
        }
    }

    private void doExecute(VmwareJobTicket ticket, RecoveryState state) throws Exception {
        // The lock, when present, is held for the slot check and the whole recover request, and is
        // always released in finally. If lock() throws a LockException, nothing is unlocked.
        Lock lock = ticket.getReplicaRecoveryJob().getTransporterExclusiveLock();
        try {
            if (lock != null) {
                lock.lock();
            }
        } catch (LockException e) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_EXCLUSIVE_LOCK, e.getMessage());
        }
        try {
            // The slot check runs under the lock, before the request is built.
            RealtimeReplicationUtils.checkSlotRemainsRecovery(ticket);
            final RecoverVmRequest request = createRequest(ticket, state);
            RecoverVmResponse response = ticket.getJournalService().sendRequest(request);
            if (!response.isSuccessful()) {
                PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, "RecoveryVM with error: {0}", response.getErrorMessage());
                // Thrown before the session id is stored, so a failed request leaves nothing for
                // doCleanup to stop.
                throw new RealtimeReplicationActionException(response, true);
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "RecoveryVM is successful");
            }

            // Stored only after a successful response; doCleanup uses it to build the stop
            // request.
            state.setRecoverySessionId(response.getSessionId());
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Any exception raised while building the request, such as a failed cast to VmRecoveryJobImpl,
     * is wrapped as INTERNAL_ERROR.
     */
    private RecoverVmRequest createRequest(VmwareJobTicket ticket, RecoveryState state) throws ActionException {
        try {
            RecoverVmRequest request = new RecoverVmRequest();
            final VmRecoveryJobImpl recoveryJob = (VmRecoveryJobImpl) ticket.getReplicaRecoveryJob();
            final VmwareHypervisorHostInfo sourceHostInfo = recoveryJob.getSourceHostInfo();
            final VmwareService vmwareSource = ticket.getVmwareSource();
            final String thumbprint = vmwareSource.getThumbprint();

            request.setHost(sourceHostInfo.getHost())
                    .setUsername(sourceHostInfo.getUsername())
                    .setPassword(sourceHostInfo.getPassword())
                    .setPort(sourceHostInfo.getPort())
                    .setVmMorId(recoveryJob.getSourceVm().getIdentifier())
                    .setThumbprint(thumbprint)
                    .setTime(recoveryJob.getSelectedTime())
                    .setJournalExtentId(recoveryJob.getJournalExtentId())
                    .setDisksMap(state.getDisksPair());
            // The request id comes from ticket.getNextRequestUuid for this state.
            request.setId(ticket.getNextRequestUuid(state));
            return request;

        } catch (Exception ex) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * commit and cleanup both stop the recovery session. commit logs the full throwable, cleanup
     * logs only its message, and neither rethrows.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doCleanup((VmwareJobTicket) ticket, (RecoveryState) state);
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, t);
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doCleanup((VmwareJobTicket) ticket, (RecoveryState) state);
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, t.getMessage());
        }
    }

    void doCleanup(VmwareJobTicket ticket, RecoveryState state) throws Exception {
        // A null or empty session id means no recovery session was started, so no stop request is
        // sent.
        if (state.getRecoverySessionId() == null || state.getRecoverySessionId().isEmpty()) {
            return;
        }
        StopRecoveryRequest request = createStopRequest(ticket, state);
        ticket.getJournalService().sendRequestToCleanup(request);
    }

    private StopRecoveryRequest createStopRequest(VmwareJobTicket ticket, RecoveryState state) {
        StopRecoveryRequest request = new StopRecoveryRequest()
                .setRecoverySessionId(state.getRecoverySessionId());
        // The id joins the ticket uuid and the state's remote call index with a dash; for example,
        // uuid "abc" and index 3 give "abc-3".
        request.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex());
        return request;
    }

}
