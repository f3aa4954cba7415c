package com.ralvidex.nbr.controller.vme.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vme.execution.Virsh;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;
import com.ralvidex.nbr.controller.vme.state.RecoveryState;

/**
 * Powers on the recovered VM: its libvirt domain, named after the recovered VM, is started on the
 * target host. A failure other than a stop is only reported, since the VM itself is recovered.
 */
public class PowerOnVmAction extends ActionBase {

    private void doExecute(VmeJobTicket ticket, RecoveryState state) throws ActionException {
        if (null == state.getRecoveredVmName()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "No recovered VM to power on");
        }
        try {
            Virsh.run(ticket, state, ticket.getTargetTransporter(), "start", state.getRecoveredVmName());
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.VME, "Failed to power on recovered VM", ex);
            ticket.getEvent().create(NotificationService.ID.error33).post();
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doExecute((VmeJobTicket) ticket, (RecoveryState) state);
    }
}
