/*
 * Reverts a powered-off VM to a savepoint snapshot, choosing the VM, the connection and the
 * snapshot from the job type. Replication and replication from backup work on the target VM over
 * the target connection and use the job's last savepoint UUID. Any other job is handled as a
 * replica recovery, working on the source VM over the source connection with its source savepoint
 * identifier. Execute attaches notification events to VMware failures and rethrows them.
 */
package com.ralvidex.nbr.controller.vmware.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualMachinePowerState;

public class RevertReplicaAction extends ActionBase
{
    private void doExecute(VmwareJobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        String vmMor = null;
        VmwareService service = null;
        String recoverypoint = null;
        if (ticket.getJob() instanceof VmReplicationJob)
        {
            VmReplicationJob replicate = ticket.getReplicateJob();
            // With no target VM there is nothing to revert, so the action returns quietly instead
            // of failing.
            if (null == replicate.getTargetVm())
            {
                return;
            }

            vmMor = replicate.getTargetVm().getIdentifier();
            service = ticket.getVmwareTarget();
            // The power check runs before the savepoint check, so a running VM fails with VM_STATE
            // even when the revert would otherwise be skipped.
            if (Vm.newObject(vmMor, service).getRuntime().getPowerState() != VirtualMachinePowerState.POWERED_OFF)
            {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VM_STATE);
            }
            
            // A missing savepoint UUID is only logged as a warning and the revert is skipped; the
            // action still succeeds.
            if (null == replicate.getLastSavepointUuid()) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Missing replica savepoint UUID, VM revert is skipped...");
                return;
            } 
            recoverypoint = replicate.getLastSavepointUuid();
        }
        else if (ticket.getJob() instanceof BackupReplicationJob)
        {
            // Follows the same rules as the replication branch, reading the VM and savepoint from
            // the backup replication job.
            BackupReplicationJob replicationFromBackupJob = ticket.getReplicateFromBackupJob();
            if (null == replicationFromBackupJob.getTargetVm())
            {
                return;
            }

            vmMor = replicationFromBackupJob.getTargetVm().getIdentifier();
            service = ticket.getVmwareTarget();
            if (Vm.newObject(vmMor, service).getRuntime().getPowerState() != VirtualMachinePowerState.POWERED_OFF)
            {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VM_STATE);
            }
            
            if (null == replicationFromBackupJob.getLastSavepointUuid()) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Missing replica savepoint UUID, VM revert is skipped...");
                return;
            }
            recoverypoint = replicationFromBackupJob.getLastSavepointUuid();
        }
        else
        {
            // Any other job type is read as a replica recovery. Here a missing source VM or
            // savepoint identifier is an internal error, not a skip.
            VmRecoveryJob recover = ticket.getReplicaRecoveryJob();
            if (null == recover.getSourceVm())
            {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
            }

            vmMor = recover.getSourceVm().getIdentifier();
            service = ticket.getVmwareSource();
            if (Vm.newObject(vmMor, service).getRuntime().getPowerState() != VirtualMachinePowerState.POWERED_OFF)
            {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VM_STATE);
            }

            if (null == recover.getSourceSavepointIdentifier())
            {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
            }
            recoverypoint = recover.getSourceSavepointIdentifier();
        }

        // Every branch that reaches this point has a powered-off VM and a non-null savepoint; the
        // ticket's stop token is passed to the revert.
        Vm.revert(vmMor, recoverypoint, service, ticket.getStopToken());
    }

    /**
     * Only four reasons gain an event, and the exception is rethrown in every case.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        try
        {
            doExecute((VmwareJobTicket)ticket, state);
        }
        catch (VmwareActionException ex)
        {
            switch (ex.getVmwareReason())
            {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, new Hint[] {
                        RoleHint.target()
                    }));
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex, new Hint[] {
                        ticket.getJob() instanceof VmReplicationJob ? RoleHint.target() : RoleHint.source()
                    }));
                    break;
                case VM_STATE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.ict32, ex, new Hint[] {
                    }));
                    break;
                case SNAPSHOT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.ict29, ex, new Hint[] {
                        StringHint.of((String)ex.getHint())
                    }));
                    break;
            }
            
            throw ex;
        }
    }
}
