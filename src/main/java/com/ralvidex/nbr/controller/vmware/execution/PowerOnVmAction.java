/*
 * Powers on the VM produced by a recovery or flash-boot job when the job asks for it, and powers
 * it off again during cleanup. shouldPowerOn reads the power-on flag and getTarget picks the
 * vCenter service from the job type. Both methods are used by execute and cleanup. Both read the
 * recovered VM reference from RecoveryState, which the action needs to be set before it runs.
 */
package com.ralvidex.nbr.controller.vmware.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.VirtualMachine;

public class PowerOnVmAction extends ActionBase {
    /**
     * Each supported recovery job type holds its own power-on flag. Any other job type fails with
     * NOT_SUPPORTED.
     */
    public static boolean shouldPowerOn(final VmwareJobTicket ticket) throws ActionException {

        if (ticket.getJob() instanceof VmRecoveryJob) {
            return ticket.getReplicaRecoveryJob().isPowerVmOn();
        } else if (ticket.getJob() instanceof BackupRecoveryJob) {
            return ticket.getBackupRecoveryJob().isPowerVmOn();
        } else if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
            return ticket.getTapeBackupRecoveryJob().isPowerVmOn();
        } else if (ticket.getJob() instanceof VmBootJob) {
            return ticket.getBackupFlashBootJob().isPowerVmOn();
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
        }
    }

    /**
     * A replica recovery works on the source-side service, where the replica lives. The backup,
     * tape and flash-boot recoveries use the target service.
     */
    private static VmwareService getTarget(VmwareJobTicket ticket) throws ActionException {
        if (ticket.getJob() instanceof VmRecoveryJob) {
            return ticket.getVmwareSource();
        } else if (ticket.getJob() instanceof BackupRecoveryJob) {
            return ticket.getVmwareTarget();
        } else if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
            return ticket.getVmwareTarget();
        } else if (ticket.getJob() instanceof VmBootJob) {
            return ticket.getVmwareTarget();
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
        }
    }

    /**
     * A power-on failure is reported as an error33 event rather than failing the job. A stop
     * request is the exception and still ends the action.
     */
    private void doExecute(final VmwareJobTicket ticket, final ExecutionState<?> state) throws ActionException {

        if (false == shouldPowerOn(ticket)) {
            return;
        }

        VmwareService service = getTarget(ticket);
        VirtualMachine vm = Vm.newObject(((RecoveryState)state).getRecoveredVmMor(), service);

        // If the template check itself fails, it is logged and the power-on is still attempted.
        try {
            if (vm.getConfig().isTemplate()) {
                // skip power on for templates as they can't be powered on
                return;
            }
        } catch (Throwable ex) {
            // log and proceed with power on attempt
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                    "Failed to check if VM or VM template", ex);
        }

        boolean success = false;
        try {
            success = Vm.powerOn(vm, service, ticket.getStopToken());
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Failed to power on recovered VM", ex);
        }
        if (false == success) {
            ticket.getEvent().create(NotificationService.ID.error33).post();
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doExecute((VmwareJobTicket) ticket, state);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Cleanup never fails the job: any ActionException is logged at debug level.
        try {
            VmwareService service = getTarget((VmwareJobTicket) ticket);
            // A flash-booted VM that has since been migrated is no longer this job's to manage.
            // The stored reference is cleared and the VM is left running.
            if (ticket.getJob() instanceof VmBootJob &&
                    false == Vm.isFlashBooted(((RecoveryState)state).getRecoveredVmMor(), service)) {
                PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                    "Flash booted VM \"{0}\" was migrated. Skipping...",
                    ((VmwareJobTicket) ticket).getBackupFlashBootJob().getTargetVmName());
                ((RecoveryState)state).setRecoveredVmMor(null);
                return;
            }
            VirtualMachine vm = Vm.newObject(((RecoveryState)state).getRecoveredVmMor(), service);
            // Only a running VM is powered off, and no stop token is passed, so cleanup is not cut
            // short by a stop.
            if (vm.getRuntime().getPowerState().equals(VirtualMachinePowerState.POWERED_ON)) {
                Vm.powerOff(vm.getMOR(), true, service, null);
            }
        } catch (ActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Failed to power off recovered VM", ex);
        }
    }
}
