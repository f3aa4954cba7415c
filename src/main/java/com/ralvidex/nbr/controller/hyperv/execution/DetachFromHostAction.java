/*
 * Detaches a job's attached disks from the Hyper-V host on either the source or the target side,
 * depending on the role given to the constructor. execute maps that role to a boolean and hands it
 * to doDetach. doDetach picks the matching service and per-disk fields, asks Vm.detach to remove
 * the disks, then clears that side's attach path on each non-skipped disk. If execute sees a
 * failure, it posts an error notification, marks the snapshot to be kept, and rethrows.
 */
package com.ralvidex.nbr.controller.hyperv.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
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

public class DetachFromHostAction extends ActionBase {
    private RoleHint origin;

    public DetachFromHostAction(RoleHint origin) {
        this.origin = origin;
    }

    /**
     * Only non-skipped disks that still have an attach path on the chosen side are detached, and
     * each one is identified by its current path. If no disk qualifies, nothing is called and no
     * state changes.
     */
    protected static void doDetach(final boolean useSource, HypervJobTicket ticket, ExecutionState state) throws ActionException {
        HypervService service = null;
        List<String> disks = null;
        if (useSource) {
            service = ticket.getHypervSource();
            disks = state.getCurrentDisksState()
                    .values()
                    .stream()
                    .filter(disk -> (false == disk.shouldSkip() && null != disk.getSourceAttachPath()))
                    .map(DiskState::getSourceCurrent)
                    .collect(Collectors.toList());
        } else {
            service = ticket.getHypervTarget();
            disks = state.getCurrentDisksState()
                   .values()
                   .stream()
                   .filter(disk -> (false == disk.shouldSkip() && null != disk.getTargetAttachPath()))
                   .map(DiskState::getTargetCurrent)
                   .collect(Collectors.toList());
        }

        if (false == disks.isEmpty()) {
            try {
                Vm.detach(disks, service);
            } catch (ActionException ex) {
                // A failed detach is logged but not rethrown. The attach paths below are cleared
                // even then, so a later step will not try to detach these disks again.
                PluginInfoService.getService().error(PluginInfoService.Component.HYPERV, ex);
            }
            // This clears the attach path on every non-skipped disk, including disks that had no
            // attach path and were left out of the detach list.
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
            // The role is matched by comparing role values, not hint instances. Any role other
            // than source selects the target side.
            doDetach(origin.getRole().equals(RoleHint.source().getRole()), (HypervJobTicket) ticket, (ExecutionState) state);
        } catch (ActionException ex) {
            ticket.getEvent().create(NotificationService.ID.error167, ex, origin).post();
            ((ExecutionState)state).setDontDestroySnapshot();
            throw ex;
        }
    }
}
