/*
 * Turns the recovered Proxmox VM into a VM template when the recovery job records that its source
 * VM was a template, and turns failures into job notification events. execute casts the ticket and
 * state to their Proxmox recovery types and runs doExecute. On failure it attaches an event to the
 * exception before rethrowing it. doExecute reads the target node from the tape or regular backup
 * recovery job, takes the VM id from the recovered VM in the state, and asks the Proxmox service
 * to convert it. commit and cleanup both go to doCleanup, differing only in the flag they pass.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class ConvertToVmTemplateAction extends ActionBase {

    private void doExecute(ProxmoxJobTicket ticket, RecoveryState state) throws Exception {
        String nodeId = null;
        // Tape recovery jobs are checked first. For either job type, a source that was not a
        // template ends the action before any Proxmox call.
        if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
            if(!ticket.getTapeBackupRecoveryJob().isSourceVmTemplate()){
                return;
            }
            nodeId = ticket.getTapeBackupRecoveryJob().getTargetHostInfo().getNodeId();
        } else if(ticket.getJob() instanceof BackupRecoveryJob){
            if(!ticket.getBackupRecoveryJob().isSourceVmTemplate()){
                return;
            }
            nodeId = ticket.getBackupRecoveryJob().getTargetHostInfo().getNodeId();
        }
        String vmId = ProxmoxIdentifierUtil.getVmId(  state.getRecoveredVm());

        ProxmoxService service = ticket.getProxmoxTarget();

        ProxmoxHttpResponse convertToVmTemplateResponse = service.convertToVmTemplate(new VirtualMachineRequest(nodeId, vmId));

        // A status code the service classes as an error becomes a VM_TEMPLATE_CREATION_FAILED
        // failure carrying the response reason. execute then reports it as error19 and marks it
        // non-critical.
        if(service.isErrorCode(convertToVmTemplateResponse.getStatusCode())){
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_TEMPLATE_CREATION_FAILED, convertToVmTemplateResponse.getReason());
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((ProxmoxJobTicket) ticket, (RecoveryState) state);
        } catch (ProxmoxActionException ex){
            switch(ex.getProxmoxReason()){
                case GENERIC:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.source(), StringHint.of(ex.getMessage())));
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error19, ex));
                    ex.setCritical(false);
            }
            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                // Connection and timeout failures share one error173 text. Credential and
                // authentication failures use the other.
                case SSH_CONNECTION:
                case SSH_COMMAND_TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error173, ex,
                            LocalizedStringHint.of("notification.error173.text.connection")));
                    break;
                case OS_QUIESCING_CREDENTIALS:
                case SSH_AUTHENTICATION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error173, ex,
                            LocalizedStringHint.of("notification.error173.text.credentials")));
                    break;
                // NOT_SUPPORTED posts error19 but, unlike the default branch, leaves the
                // exception's critical flag as it was.
                case NOT_SUPPORTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error19, ex));
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error19, ex));
                    ex.setCritical(false);
            }
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // commit passes true and cleanup passes false to the same doCleanup.
        doCleanup((ProxmoxJobTicket) ticket, (RecoveryState) state, true);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((ProxmoxJobTicket) ticket, (RecoveryState) state, false);
    }

    private void doCleanup(ProxmoxJobTicket ticket, RecoveryState recoveryState, boolean commit) throws ProxmoxActionException {
    }
}
