/*
 * Prepares each host under the job's target to reach the backed-up disks over iSCSI. doExecute
 * lists the hosts, enables the firewall rule and software initiator on each, adds targets built
 * from the shared state's portals and disk states, and records a per-host map of disk uuid to
 * current target in that state. At least one host must succeed or the action fails. execute
 * attaches a notification event to each failure before rethrowing it. cleanup removes the disks'
 * base targets from every enumerated host, and does nothing when the state has no portals.
 */
package com.ralvidex.nbr.controller.physical.backup.flash;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.physical.job.recovery.flash.PhysicalToVmwareBootJob;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.PhysicalToVmwareFlashBootState;
import com.ralvidex.nbr.controller.physical.execution.VmwareActionException;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.DiskState;
import com.ralvidex.nbr.controller.physical.utils.VmwareService;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PrepareVmwareHostAction extends ActionBase {

    private void doExecute(PhysicalJobTicket ticket, PhysicalToVmwareFlashBootState state)
            throws ActionException {
        final PhysicalToVmwareBootJob job = ticket.getPhysicalToVmwareBootJob();
        final VmwareService vmwareTarget = ticket.getVmwareTarget();
        final ArrayList<TargetHostInfo> targets = vmwareTarget.enumerateHosts(job.getTargetHostInfo());
        // An empty host list fails with INVALID_ARGUMENT, which execute reports as error142 or
        // error146 depending on the target type.
        if (targets.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        // Keyed by host uuid and sized to the host count; only hosts where targets were added get
        // an entry.
        final Map<String, Map<String, String>> hostToDiskTargetCurrentMap = new HashMap<>(targets.size());
        boolean enabledOneAtLeast = false;
        for (TargetHostInfo host : targets) {
            // A host whose firewall rule cannot be enabled is logged and skipped with continue, so
            // it never reaches the target setup below.
            if (false == vmwareTarget.checkSoftwareInternetScisFirewall(host.getUuid())) {
                try {
                    vmwareTarget.enableSoftwareInternetScisFirewall(host.getUuid());
                } catch (ActionException ex) {
                    PluginInfoService.getService().warn(Component.WSDK, "Failed to enable iSCSI firewall rule on {0}",
                            new Object[]{host.getName()});
                    continue;
                }
            }
            try {
                // The && short-circuits, so targets are added only when enabling the initiator
                // returned true; a false from either call skips the host silently.
                if (vmwareTarget.enableSoftwareInternetScsi(host.getUuid()) &&
                        vmwareTarget.addSoftwareInternetScsiTargets(host.getUuid(), state.getIscsiPortals(), state.getDisksState())
                        ) {
                    enabledOneAtLeast = true;
                    final Map<String, String> diskCurrentTargetMap = new HashMap<>();
                    // The map is rebuilt from the disk states for each successful host, holding
                    // each disk's target as read right after that host's targets were added.
                    for (DiskState ds : state.getDisksState().values()) {
                        diskCurrentTargetMap.put(ds.getUuid(), ds.getTargetCurrent());
                    }
                    hostToDiskTargetCurrentMap.put(host.getUuid(), diskCurrentTargetMap);
                }
            } catch (ActionException ex) {
                // A failure on one host is only a warning, so the loop goes on to the remaining
                // hosts.
                PluginInfoService.getService().warn(Component.WSDK, ex);
            }
        }
        // For example, with three hosts that all fail, no flag is set and the job fails with
        // ISCSI_FAILURE instead of the individual host errors.
        if (false == enabledOneAtLeast) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ISCSI_FAILURE);
        }
        // Stored only on success, so a failed run leaves the state's previous map untouched.
        state.setHostToDiskTargetCurrentMap(hostToDiskTargetCurrentMap);
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            // The casts assume this action only runs with a physical ticket and a flash-boot
            // state; anything else throws ClassCastException.
            doExecute((PhysicalJobTicket) ticket, (PhysicalToVmwareFlashBootState) state);
        } catch (StoppedActionException ex) {
            // Caught first so a stop is rethrown as is, with no failure event attached.
            throw ex;
        } catch (VmwareActionException ex) {
            // CONNECTION and RESTRICTED_TO_MANAGEMENT get target-role events; every other reason,
            // including ISCSI_FAILURE, gets the same type-based choice as the generic branch
            // below.
            switch (ex.getVmwareReason()) {
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(ID.error15, ex, RoleHint.target()));
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(ticket.getEvent().create(ID.error36, ex, RoleHint.target()));
                    break;
                default:
                    final PhysicalJobTicket pt = (PhysicalJobTicket) ticket;
                    final PhysicalToVmwareBootJob job = pt.getPhysicalToVmwareBootJob();
                    if (job.getTargetHostInfo().getType().equals(Constants.TYPE.ESX)) {
                        ex.setEvent(ticket.getEvent().create(ID.error142, ex));
                    } else {
                        ex.setEvent(ticket.getEvent().create(ID.error146, ex));
                    }
                    break;
            }
            throw ex;
        } catch (ActionException ex) {
            final PhysicalJobTicket pt = (PhysicalJobTicket) ticket;
            final PhysicalToVmwareBootJob job = pt.getPhysicalToVmwareBootJob();
            // ESX-type targets get error142 and all other types get error146.
            if (job.getTargetHostInfo().getType().equals(Constants.TYPE.ESX)) {
                ex.setEvent(ticket.getEvent().create(ID.error142, ex));
            } else {
                ex.setEvent(ticket.getEvent().create(ID.error146, ex));
            }
            throw ex;
        }
    }

    private void doCleanup(PhysicalJobTicket ticket, PhysicalToVmwareFlashBootState state, ArrayList<TargetHostInfo> targets) {
        // With no portals in the state there is nothing to remove, so cleanup returns before
        // contacting the target.
        if (null == state.getIscsiPortals()) {
            return;
        }
        VmwareService vmwareTarget = null;
        try {
            vmwareTarget = ticket.getVmwareTarget();
        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(Component.GENERAL, ignore);
            return;
        }
        // cleanup always passes null, so hosts are enumerated again here rather than reused from
        // execute.
        if (null == targets) {
            try {
                final PhysicalToVmwareBootJob job = ticket.getPhysicalToVmwareBootJob();
                targets = vmwareTarget.enumerateHosts(job.getTargetHostInfo());
            } catch (ActionException ignore) {
                PluginInfoService.getService().debug(Component.GENERAL, ignore);
                return;
            }
        }
        if (false == targets.isEmpty()) {
            final ArrayList<String> backedTargets = new ArrayList<>(state.getDisksState().size());
            for (DiskState ds : state.getDisksState().values()) {
                // Removal uses each disk's base target, not the per-host current target stored
                // during execute.
                backedTargets.add(ds.getTargetBase());
            }
            // Every enumerated host is asked to remove the targets, including hosts that were
            // skipped or failed during execute.
            for (final TargetHostInfo host : targets) {
                vmwareTarget.removeSoftwareInternetScsiTargets(host.getUuid(),
                        state.getIscsiPortals(), backedTargets);
            }
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((PhysicalJobTicket) ticket, (PhysicalToVmwareFlashBootState) state, null);
    }
}
