/*
 * Powers on the recovered VM at the end of a recovery job and powers it off again during cleanup
 * if it is running. Both execute and cleanup cast the generic ticket and state to HypervJobTicket
 * and RecoveryState. They pick the Hyper-V host by job type and look up the VM by the recovered-VM
 * id held in RecoveryState. A failed state change does not throw: it is logged at debug level and
 * posted as an error33 notification, so the job goes on.
 */
package com.ralvidex.nbr.controller.hyperv.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.state.RecoveryState;
import com.ralvidex.nbr.controller.hyperv.utils.Vm;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

public class PowerOnVmAction extends ActionBase implements IAction
{
    /**
     * Only four job types are accepted; each reads the flag through the ticket accessor matching
     * its type, and any other job throws NOT_SUPPORTED.
     */
    private boolean shouldPowerOn(final HypervJobTicket ticket) throws ActionException
    {
        if (ticket.getJob() instanceof BackupRecoveryJob)
        {
            return ticket.getBackupRecoveryJob().isPowerVmOn();
        }
        else if (ticket.getJob() instanceof TapeBackupRecoveryJob)
        {
            return ticket.getTapeBackupRecoveryJob().isPowerVmOn();
        }
        else if (ticket.getJob() instanceof VmRecoveryJob)
        {
            return ticket.getReplicaRecoveryJob().isPowerVmOn();
        }
        else if (ticket.getJob() instanceof VmBootJob)
        {
            return ticket.getBackupFlashBootJob().isPowerVmOn();
        }
        else
        {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
        }
    }

    /**
     * Replica recovery (VmRecoveryJob) runs the VM on the source host; the other three job types
     * use the target host.
     */
    private HypervService getTarget(HypervJobTicket ticket) throws ActionException
    {
        if (ticket.getJob() instanceof BackupRecoveryJob)
        {
            return ticket.getHypervTarget();
        }
        else if (ticket.getJob() instanceof TapeBackupRecoveryJob)
        {
            return ticket.getHypervTarget();
        }
        else if (ticket.getJob() instanceof VmRecoveryJob)
        {
            return ticket.getHypervSource();
        }
        else if (ticket.getJob() instanceof VmBootJob)
        {
            return ticket.getHypervTarget();
        }
        else
        {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
        }
    }

    private void doExecute(final HypervJobTicket ticket, final RecoveryState state) throws ActionException
    {
        // This returns before getTarget, so an unsupported job type fails here first.
        if (!shouldPowerOn(ticket)) return;

        final HypervService hypervTarget = getTarget(ticket);

        // Starting at -1 means an exception during lookup or the state change leaves a non-zero
        // result, which posts the error33 notification.
        int result = -1;

        try
        {
            Msvm_ComputerSystem vm = hypervTarget.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(state.getRecoveredVm())); 
            // Requests state 2, the same value cleanup treats as a running VM.
            result = vm.requestStateChange(2);
                
        }
        catch (HypervException ex) {
        	PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to power on recovered VM", ex);
        }

        if (0 != result)
        {
            ticket.getEvent().create(NotificationService.ID.error33).post();
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        doExecute((HypervJobTicket) ticket, (RecoveryState) state);
    }

    private void doCleanup(final HypervJobTicket ticket, final RecoveryState state) throws ActionException
    {
        // A null recovered id means nothing was recovered, so cleanup does nothing.
        if (null == state.getRecoveredVm()) return;

        final HypervService hypervTarget = getTarget(ticket);

        // For boot jobs, a VM that is no longer flash booted is left running, and its id is
        // cleared so later passes skip it.
        if (ticket.getJob() instanceof VmBootJob && !Vm.isFlashBooted(state.getRecoveredVm(), hypervTarget))
        {
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Flash booted VM \"{0}\" was migrated. Skipping...", ticket.getBackupFlashBootJob().getTargetVmName());

            state.setRecoveredVm(null);
            return;
        }

        // Unlike execute this starts at 0: a VM that is not running needs no request and posts no
        // notification, and a lookup exception is only logged.
        int result = 0;

        try
        {
            Msvm_ComputerSystem vm = hypervTarget.getHypervVirtualMachineService().getVm(InstanceId.fromInstanceId(state.getRecoveredVm()));
            // power off only a running VM
            if (2 == vm.getEnabledState().intValue())
            {
                // Requests state 3 to power the running VM off.
                result = vm.requestStateChange(3);
            }
        }
        catch (HypervException ex) {
        	PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to power off recovered VM", ex);
        }

        if (0 != result)
        {
            ticket.getEvent().create(NotificationService.ID.error33).post();
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        try
        {
            doCleanup((HypervJobTicket) ticket, (RecoveryState) state);
        }
        catch (ActionException ex)
        {
            throw ex;
        }
    }
}
