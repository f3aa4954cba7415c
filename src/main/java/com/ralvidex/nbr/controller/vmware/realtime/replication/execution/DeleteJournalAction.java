/*
 * Deletes the journal on the source host during a recovery job. doExecute builds a
 * DeleteJournalRequest from the recovery job's source host address, port and credentials, the
 * source VM identifier and the source connection thumbprint. It sends the request through the
 * ticket's journal service cleanup path and updates the RecoveryState's deleted-journal flag only
 * on success. Any failure, including a ClassCastException when the state is not a RecoveryState,
 * is converted by RealtimeReplicationUtils.handleException.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.execution;

import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalResponse;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;

public class DeleteJournalAction extends ActionBase {
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmwareJobTicket)ticket, (RecoveryState)state);
        } catch (Throwable t) {
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket)ticket, t);
        }
    }

    private void doExecute(VmwareJobTicket ticket, RecoveryState state) throws Exception {
        DeleteJournalRequest request = createRequest(ticket, state);
        DeleteJournalResponse response = (DeleteJournalResponse)ticket
            .getJournalService()
            .sendRequestToCleanup(request);
        if (!response.isSuccessful()) {
            // An unsuccessful response becomes a RealtimeReplicationActionException with true as
            // its second argument, the same form that CloseJournalAction uses.
            throw new RealtimeReplicationActionException(response, true);
        }
        // This line is skipped whenever building the request, sending it or the response fails, so
        // the flag changes only after a successful delete.
        state.setHasDeletedJournal(false);
    }

    private DeleteJournalRequest createRequest(VmwareJobTicket ticket, RecoveryState state) throws ActionException {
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

            DeleteJournalRequest request = new DeleteJournalRequest(host, port, username,
                password, thumbprint, vmMorId);
            request.setId(ticket.getNextRequestUuid(state));
            return request;
        } catch (ActionException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
}
