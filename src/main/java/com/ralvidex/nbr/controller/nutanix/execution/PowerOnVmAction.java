/*
 * Powers on the VM restored by a backup or tape backup recovery when that job's power-on setting
 * is enabled. execute casts to the Nutanix ticket and recovery state. doExecute then checks the
 * setting before it resolves the cluster service and calls it with the recovered VM UUID. A failed
 * power-on is logged and reported as a notification without failing the action.
 */
package com.ralvidex.nbr.controller.nutanix.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.vm.VmRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class PowerOnVmAction extends ActionBase {

    public PowerOnVmAction() {
    }

    private void doExecute(NutanixJobTicket ticket, RecoveryState state) throws ActionException {
        // shouldPowerOn runs first, so a job that is neither BackupRecoveryJob nor
        // TapeBackupRecoveryJob fails with NOT_SUPPORTED before any service lookup.
        if (!shouldPowerOn(ticket)) {
            return;
        }

        NutanixService service = getTarget(ticket);
        String recoverVmUuid = state.getRecoveredVm();
        try {
            service.changePowerStateVm(recoverVmUuid, true);
        } catch (ActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to power on recovered VM", ex);
            ticket.getEvent().create(NotificationService.ID.error33).post();
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // A ticket or state of another class throws ClassCastException here.
        doExecute((NutanixJobTicket) ticket, (RecoveryState) state);
    }

    private static boolean shouldPowerOn(NutanixJobTicket ticket) throws ActionException {
        if (ticket.getJob() instanceof BackupRecoveryJob) {
            return ticket.getBackupRecoveryJob().isPowerVmOn();
        } else if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
            return ticket.getTapeBackupRecoveryJob().isPowerVmOn();
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
        }
    }

    /**
     * VmRecoveryJob is checked first and uses the source cluster; both backup job types use the
     * target cluster.
     */
    private static NutanixService getTarget(NutanixJobTicket ticket) throws ActionException {
        if (ticket.getJob() instanceof VmRecoveryJob) {
            return ticket.getNutanixSource();
        } else if (ticket.getJob() instanceof BackupRecoveryJob) {
            return ticket.getNutanixTarget();
        } else if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
            return ticket.getNutanixTarget();
        }
        throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
    }
}
