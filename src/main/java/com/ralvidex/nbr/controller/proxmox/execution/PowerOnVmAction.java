/*
 * Powers on the VM that a Proxmox recovery or flash boot job has produced, and powers a
 * flash-booted VM back off during cleanup. execute casts the generic ticket and state to their
 * Proxmox types, asks shouldPowerOn whether the job's settings allow it, then picks a service and
 * node for the job type and sends the power-on request for the VM id held in the recovery state.
 * VmRecoveryJob is the one case that uses the source connection and source host instead of the
 * target. Cleanup acts only for VmBootJob, and powers off only a VM that Vm.isConfirmedVm accepts,
 * logging rather than throwing on failure.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.vm.VmRecoveryJob;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class PowerOnVmAction extends ActionBase implements IAction {
    /**
     * Backup and tape recovery never power on a VM whose source was a template, whatever the flag
     * says; flash boot and replica recovery look only at the power flag. An unknown job type
     * throws NOT_SUPPORTED, which doExecute lets propagate.
     */
    private boolean shouldPowerOn(ProxmoxJobTicket ticket) throws ActionException {
        if (ticket.getJob() instanceof BackupRecoveryJob) {
            return ticket.getBackupRecoveryJob().isPowerVmOn() && !ticket.getBackupRecoveryJob().isSourceVmTemplate();
        } else if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
            return ticket.getTapeBackupRecoveryJob().isPowerVmOn() && !ticket.getTapeBackupRecoveryJob().isSourceVmTemplate();
        } else if (ticket.getJob() instanceof VmBootJob) {
            return ticket.getBackupFlashBootJob().isPowerVmOn();
        } else if (ticket.getJob() instanceof VmRecoveryJob) {
            return ticket.getReplicaRecoveryJob().isPowerVmOn();
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
        }
    }

    /**
     * The branches must stay paired with getTargetNodeId, since VmRecoveryJob uses the source
     * service here and the source host's node there; mixing them would aim the call at the wrong
     * cluster.
     */
    private ProxmoxService getTarget(ProxmoxJobTicket ticket) throws Exception {
        if (ticket.getJob() instanceof BackupRecoveryJob) {
            return ticket.getProxmoxTarget();
        } else if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
            return ticket.getProxmoxTarget();
        } else if (ticket.getJob() instanceof VmBootJob) {
            return ticket.getProxmoxTarget();
        } else if (ticket.getJob() instanceof VmRecoveryJob) {
            return ticket.getProxmoxSource();
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
        }
    }

    private String getTargetNodeId(ProxmoxJobTicket ticket) throws Exception {
        if (ticket.getJob() instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) ticket.getJob()).getTargetHostInfo().getNodeId();
        } else if (ticket.getJob() instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) ticket.getJob()).getTargetHostInfo().getNodeId();
        } else if (ticket.getJob() instanceof VmBootJob) {
            return ((VmBootJob) ticket.getJob()).getTargetHostInfo().getNodeId();
        } else if (ticket.getJob() instanceof VmRecoveryJob) {
            return ((VmRecoveryJob) ticket.getJob()).getSourceHostInfo().getNodeId();
        } else {
            throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
        }
    }

    /**
     * The early return skips the service and node lookup when power-on is disabled.
     */
    private void doExecute(ProxmoxJobTicket ticket, RecoveryState state) throws Exception {
        if (false == shouldPowerOn(ticket)) {
            return;
        }

        var service = getTarget(ticket);
        // The VM id comes from state.getRecoveredVm(), so an earlier action must already have
        // recorded the recovered VM.
        var result = Vm.powerOnVm(service, getTargetNodeId(ticket), ProxmoxIdentifierUtil.getVmId(state.getRecoveredVm()));
        // A refused power-on does not fail the action: it only posts the error33 notification on
        // the ticket's event and returns normally.
        if (!result) {
            ticket.getEvent().create(NotificationService.ID.error33).post();
        }
    }

    /**
     * Every checked exception, ActionException for unsupported jobs included, is rethrown wrapped
     * in RuntimeException; a ticket or state of another type fails with ClassCastException before
     * doExecute runs.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) {
        try {
            doExecute((ProxmoxJobTicket) ticket, (RecoveryState) state);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void doCleanup(ProxmoxJobTicket ticket, RecoveryState state) {
        try {
            // A null recovered VM means nothing was booted, so there is nothing to power off.
            if ((ticket.getJob() instanceof VmBootJob) && null != state.getRecoveredVm()) {
                ProxmoxService service = getTarget(ticket);
                // The node is read straight from the flash boot job; for VmBootJob this matches
                // what getTargetNodeId returns.
                String targetNodeId = ticket.getBackupFlashBootJob().getTargetHostInfo().getNodeId();
                // Without confirmation, the VM is left running and a warning naming the VM and
                // node is logged.
                if (Vm.isConfirmedVm(state.getRecoveredVm(), targetNodeId, service)) {
                    Vm.powerOffVm(service, targetNodeId, ProxmoxIdentifierUtil.getVmId(state.getRecoveredVm()));
                } else {
                    PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                            "Not powering off VM \"{0}\" on node \"{1}\": it is not confirmed to be the flash booted VM.",
                            state.getRecoveredVm(),
                            targetNodeId);
                }
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed, so cleanup itself never throws.
            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, e);
        }
    }

    /**
     * The casts sit outside doCleanup's try block, so a ClassCastException here would still
     * escape.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) {
        doCleanup((ProxmoxJobTicket) ticket, (RecoveryState) state);
    }
}
