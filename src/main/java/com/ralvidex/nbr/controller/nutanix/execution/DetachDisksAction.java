/*
 * Detaches the disks attached to a Nutanix transporter VM on the source or the target side, chosen
 * by the role hint. execute posts an error notification with the origin when detaching fails and
 * rethrows. doDetach gathers the attach disk uuids of non-skipped disks on that side, calls detach
 * while holding the transporter lock, reports each removed disk to the watchdog and clears the
 * attach uuids.
 */
package com.ralvidex.nbr.controller.nutanix.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import com.company.product.api.plugin.plugins.nutanix.transporter.model.NutanixTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.state.DiskState;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.List;
import java.util.stream.Collectors;

public class DetachDisksAction extends ActionBase {
    private RoleHint origin;

    public DetachDisksAction(RoleHint origin) {
        this.origin = origin;
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            // The source side is used only when the origin role equals the source role; the casts
            // require the Nutanix ticket and state types.
            doDetach(origin.getRole().equals(RoleHint.source().getRole()), (NutanixJobTicket) ticket, (com.ralvidex.nbr.controller.nutanix.state.ExecutionState) state);
        } catch (ActionException ex) {
            ticket.getEvent().create(NotificationService.ID.error167, ex, origin).post();
            throw ex;
        }
    }

    protected static void doDetach(boolean useSource, NutanixJobTicket ticket, com.ralvidex.nbr.controller.nutanix.state.ExecutionState state) throws ActionException {
        NutanixService service;
        NutanixTransporterHostInfo transporter;
        List<String> disks;
        if (useSource) {
            service = ticket.getNutanixSource();
            transporter = ticket.getSourceNutanixTransporter();
            disks = state.getCurrentDisksState()
                .values()
                .stream()
                .filter(disk -> !disk.shouldSkip() && null != disk.getSourceAttachDiskUuid())
                .map(DiskState::getSourceAttachDiskUuid)
                .collect(Collectors.toList());
        } else {
            service = ticket.getNutanixTarget();
            transporter = ticket.getTargetNutanixTransporter();
            disks = state.getCurrentDisksState()
                .values()
                .stream()
                .filter(disk -> !disk.shouldSkip() && null != disk.getTargetAttachDiskUuid())
                .map(DiskState::getTargetAttachDiskUuid)
                .collect(Collectors.toList());
        }
        // With no attached disks nothing is done and the lock is never taken.
        if(!disks.isEmpty()) {
            try {
                // A lock failure is raised as TRANSPORTER_LOCK and no detach is attempted.
                transporter.getLock().lock();
            } catch (LockException ex) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.TRANSPORTER_LOCK, ex);
            }

            try {
                // A detach failure is only logged, so removal reports and the clearing of attach
                // uuids still follow.
                service.detachVmDisk(transporter.getVmUuid(), disks);
            } catch(ActionException ex) {
                // suppress failure at this point and proceed
                PluginInfoService.getService().error(Component.NUTANIX, ex);
            } finally {
                // The unlock runs whether the detach call returns or throws, so the lock is never
                // left held.
                transporter.getLock().unlock();
            }

            final String transporterVmUuid = transporter.getVmUuid();
            // Each detached disk uuid is reported as a VDISK removed from the transporter VM.
            disks.stream().forEach(disk -> ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(Constants.TYPE.VM, transporterVmUuid, Constants.TYPE.VDISK, disk)));
            // Clears the attach uuid for the side used on every non-skipped disk, including any
            // without one.
            state.getCurrentDisksState()
                .values()
                .stream()
                .filter(disk -> !disk.shouldSkip())
                .forEach(disk -> {
                        if(useSource) {
                            disk.setSourceAttachDiskUuid(null);
                        } else {
                            disk.setTargetAttachDiskUuid(null);
                        }
                    }
                );
        }
    }
}
