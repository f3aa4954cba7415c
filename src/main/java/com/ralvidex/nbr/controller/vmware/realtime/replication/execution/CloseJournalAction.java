/*
 * Closes the open journal file on the source host during a recovery job and records in the
 * RecoveryState that no journal file is open. execute accepts only a RecoveryState. doCloseJournal
 * builds a request from the recovery job's source host address, port and credentials, the source
 * VM identifier and the source connection thumbprint. It sends the request through the ticket's
 * journal service cleanup path and clears the open-journal flag only when the response reports
 * success. Failures in any of these steps are converted by
 * RealtimeReplicationUtils.handleException.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.execution;

import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalResponse;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;

public class CloseJournalAction extends ActionBase {
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // A ReplicationState is rejected explicitly, with the same INTERNAL_ERROR as any other
        // unknown state type.
        if (state instanceof ReplicationState) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Not supported state");
        } else if (state instanceof RecoveryState) {
            try {
                doCloseJournal((VmwareJobTicket)ticket, (RecoveryState)state);
            } catch (Throwable t) {
                // Any Throwable, including the RealtimeReplicationActionException raised for an
                // unsuccessful response, is mapped to the ActionException that execute throws.
                throw RealtimeReplicationUtils.handleException((VmwareJobTicket)ticket, t);
            }
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Not supported state");
        }
    }

    private void doCloseJournal(VmwareJobTicket ticket, RecoveryState state) throws Throwable {
        CloseJournalRequest request = createRequest(ticket, state);
        CloseJournalResponse response = (CloseJournalResponse)ticket
            .getJournalService()
            .sendRequestToCleanup(request);
        if (!response.isSuccessful()) {
            throw new RealtimeReplicationActionException(response, true);
        }

        // Reached only after a successful response, so a failed close leaves the state still
        // marking the journal file as open.
        state.setHasOpenJournalFile(false);
    }

    private CloseJournalRequest createRequest(VmwareJobTicket ticket, RecoveryState state) throws ActionException {
        try {
            VmRecoveryJob recoveryJob = ticket.getReplicaRecoveryJob();
            VmwareHypervisorHostInfo sourceHostInfo = recoveryJob.getSourceHostInfo();
            String host = sourceHostInfo.getHost();
            String username = sourceHostInfo.getUsername();
            String password = sourceHostInfo.getPassword();
            String vmMorId = recoveryJob.getSourceVm().getIdentifier();
            VmwareService vmwareSource = ticket.getVmwareSource();
            String thumbprint = vmwareSource.getThumbprint();
            int port = sourceHostInfo.getPort();

            CloseJournalRequest request = new CloseJournalRequest(host, port, username,
                password, thumbprint, vmMorId);

            request.setId(ticket.getNextRequestUuid(state));

            return request;
        } catch (ActionException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
}
