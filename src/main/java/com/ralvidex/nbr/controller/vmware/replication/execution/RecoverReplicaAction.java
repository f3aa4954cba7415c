/*
 * Turns the replica into the recovered VM. It reconfigures the recovery job's source VM over the
 * source VMware connection, applying the requested name, network adapter mapping and MAC setting,
 * then records that VM as the recovered one. VMware failures gain a notification event before
 * being rethrown, and cleanup reverts the VM to the job's source savepoint.
 */
package com.ralvidex.nbr.controller.vmware.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.Vm;

public class RecoverReplicaAction extends ActionBase
{

    /**
     * The recovered VM is the same object as the source VM, so its identifier is stored unchanged
     * once reconfiguration succeeds; a failing reconfig leaves the state unset.
     */
    private void doExecute(VmwareJobTicket ticket, RecoveryState state) throws ActionException
    {
        VmRecoveryJob recover = ticket.getReplicaRecoveryJob();
        Vm.reconfig(
            recover.getSourceVm().getIdentifier(),
            recover.getTargetVmName(),
            recover.getMappingInfo().getVnicMapping(),
            recover.isGenerateMac(),
            ticket.getVmwareSource(),
            ticket.getStopToken(),
            null,
            state,
            ticket
        );
        
        state.setRecoveredVmMor(recover.getSourceVm().getIdentifier());
    }

    /**
     * Attaches events for timeout, connection, duplicate name, invalid or overlong name and
     * management restriction, using the source role where a role hint is given. Other reasons pass
     * through without an event, and the exception is always rethrown.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        try
        {
            doExecute((VmwareJobTicket)ticket, (RecoveryState)state);
        }
        catch (VmwareActionException ex)
        {
            switch (ex.getVmwareReason())
            {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, new Hint[] {
                        RoleHint.source()
                    }));
                    break;
                case ALREADY_EXISTS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error29, ex, new Hint[] {
                    }));
                    break;
                case FILE_NAME_TOO_LONG:
                case INVALID_NAME:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error35, ex));
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex, new Hint[] {
                        RoleHint.source()
                    }));
                    break;
            }
            
            throw ex;
        }
    }
    
    /**
     * Undoes the reconfiguration by reverting the source VM to the savepoint identifier from the
     * recovery job, passing null where doExecute paths pass the ticket's stop token.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        VmRecoveryJob recover = ((VmwareJobTicket)ticket).getReplicaRecoveryJob();
        Vm.revert(recover.getSourceVm().getIdentifier(), recover.getSourceSavepointIdentifier(),
                ((VmwareJobTicket)ticket).getVmwareSource(), null);
    } 
    
}
