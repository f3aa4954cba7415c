/*
 * Powers on the VM produced by a backup recovery job on the vCloud target, when the job asks for
 * it. A failed power-on is logged and reported as an error33 event, not as a failed action, but a
 * stop request still propagates. cleanup powers the recovered VM off again if it is running and
 * only logs its own failures. Both paths read the VM reference from a RecoveryState, so the state
 * passed in must be one.
 */
package com.ralvidex.nbr.controller.vcloud.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vcloud.job.VcloudJobTicket;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vcloud.utils.VcloudService;
import com.ralvidex.nbr.controller.vcloud.utils.Vm;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.VirtualMachine;

public class PowerOnVmAction extends ActionBase
{
    /**
     * Only BackupRecoveryJob is supported; any other job type ends in NOT_SUPPORTED, which also
     * aborts execute before anything is touched.
     */
    public static boolean shouldPowerOn(VcloudJobTicket ticket) throws ActionException
    {
        if (ticket.getJob() instanceof BackupRecoveryJob)
            return ticket.getBackupRecoveryJob().isPowerVmOn();

        throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
    }

    /**
     * Has the same job-type rule as shouldPowerOn, so both resolve to the same kind of job.
     */
    private static VcloudService getTarget(VcloudJobTicket ticket) throws ActionException
    {
        if (ticket.getJob() instanceof BackupRecoveryJob)
            return ticket.getVcloudTarget();

        throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
    }

    private void doExecute(VcloudJobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        if (false == shouldPowerOn(ticket))
            return;

        VcloudService service = getTarget(ticket);
        VirtualMachine vm = Vm.newObject(((RecoveryState)state).getRecoveredVmMor(), service);

        boolean success = false;
        // A StoppedActionException is rethrown before the general handler, so a stop request ends
        // the job. Any other ActionException leaves success false.
        try {
            success = Vm.powerOn(vm, service, ticket.getStopToken());
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to power on recovered VM", ex);
        }

        // Covers both a thrown error and powerOn returning false.
        if (false == success) {
            ticket.getEvent().create(NotificationService.ID.error33).post();
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        doExecute((VcloudJobTicket) ticket, state);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        try {
            VcloudService service = getTarget((VcloudJobTicket)ticket);
            VirtualMachine vm = Vm.newObject(((RecoveryState)state).getRecoveredVmMor(), service);

            // Only a VM currently POWERED_ON is powered off; cleanup never fails because of its
            // own errors.
            if (vm.getRuntime().getPowerState().equals(VirtualMachinePowerState.POWERED_ON)) {
                Vm.powerOff(vm.getMOR(), true, service, null);
            }
        } catch (ActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to power off recovered VM", ex);
        }
    }
}
