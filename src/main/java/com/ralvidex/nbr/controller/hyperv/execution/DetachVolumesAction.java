/*
 * Detaches the job's volumes from the transporter VM on the source or target side, chosen by the
 * role passed to the constructor. doDetach needs hot-add to be usable on that side. While it holds
 * the transporter's lock, it detaches the disks from the transporter VM and rescans the
 * transporter through AttachVolumesAction. Only after both succeed does it report each removed
 * disk to the watchdog and clear that side's attach paths. execute posts an error notification,
 * keeps the snapshot and rethrows on any ActionException.
 */
package com.ralvidex.nbr.controller.hyperv.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.company.product.api.plugin.plugins.hyperv.transporter.model.HypervTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.state.ExecutionState;
import com.ralvidex.nbr.controller.hyperv.utils.Vm;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.DiskState;

import intel.management.wsman.core.services.HypervService;

import java.util.List;
import java.util.stream.Collectors;

public class DetachVolumesAction extends ActionBase {
    private RoleHint origin;

    public DetachVolumesAction(RoleHint origin) {
        this.origin = origin;
    }

    protected static void doDetach(final boolean useSource, HypervJobTicket ticket, ExecutionState state) throws ActionException {
        HypervService service = null;
        HypervTransporterHostInfo transporter = null;
        List<String> disks = null;
        if (useSource) {
            // The hot-add check runs before the disk list is built. A side without hot-add fails
            // with INVALID_ARGUMENT even when no disk is attached.
            if (false == ticket.testSourceHotAdd()) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
            service = ticket.getHypervSource();
            transporter = ticket.getSourceHypervTransporter();
            disks = state.getCurrentDisksState().values().stream()
                    .filter(disk -> (false == disk.shouldSkip() && null != disk.getSourceAttachPath()))
                    .map(DiskState::getSourceCurrent)
                    .collect(Collectors.toList());
        } else {
            if (false == ticket.testTargetHotAdd()) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
            service = ticket.getHypervTarget();
            transporter = ticket.getTargetHypervTransporter();
            disks = state.getCurrentDisksState().values().stream()
                    .filter(disk -> (false == disk.shouldSkip() && null != disk.getTargetAttachPath()))
                    .map(DiskState::getTargetCurrent)
                    .collect(Collectors.toList());
        }
        // With no attached, non-skipped disks on this side, the lock, detach, rescan and watchdog
        // reports are all skipped.
        if (false == disks.isEmpty()) {
            try {
                // The transporter lock guards the detach and the rescan, so other users of the
                // same transporter VM do not change its disks meanwhile. A lock failure becomes a
                // TRANSPORTER_LOCK error and nothing is detached.
                transporter.getLock().lock();
            } catch (LockException ex) {
                throw new HypervActionException(HypervActionException.HypervFailureReason.TRANSPORTER_LOCK, ex);
            }
            try {
                try {
                    Vm.detach(transporter.getVmInstanceId(), disks, service);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ex);
                    // The failure is rethrown after logging. The removal reports and attach-path
                    // clearing below then never run, so the state still lists the disks as
                    // attached.
                    throw ex;
                }
                // The transporter is rescanned after the detach, while the lock is still held.
                AttachVolumesAction.rescanTransporter(useSource ? ticket.getSourceTransporter() : ticket.getTargetTransporter(), ticket, state);
            } finally {
                // This unlock is in a finally, so the lock is released even when the detach or
                // rescanTransporter throws.
                transporter.getLock().unlock();
            }
            String transporterVm = transporter.getVmInstanceId();
            // Each detached disk is reported to the watchdog as a virtual disk removed from the
            // transporter VM, keyed by that VM's instance id.
            disks.stream().forEach(disk -> ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(Constants.TYPE.VM, transporterVm, Constants.TYPE.VDISK, disk)));
            // Attach paths are cleared for every non-skipped disk on this side, not only for those
            // in the detach list.
            state.getCurrentDisksState().values().stream().filter(disk -> false == disk.shouldSkip()).forEach(disk -> {
                if (useSource) {
                    disk.setSourceAttachPath(null);
                } else {
                    disk.setTargetAttachPath(null);
                }
            });
        }
    }

    @Override
    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        try {
            doDetach(origin.getRole().equals(RoleHint.source().getRole()), (HypervJobTicket) ticket, (ExecutionState) state);
        } catch (ActionException ex) {
            ticket.getEvent().create(NotificationService.ID.error167, ex, origin).post();
            ((ExecutionState)state).setDontDestroySnapshot();
            throw ex;
        }

    }

}
