/*
 * Attaches the flash-boot disks to the hosts behind the job's target, and detaches them during
 * cleanup. execute enumerates the hosts and checks each one's firewall rule, enabling it when
 * needed. It then enables the software Internet SCSI initiator and adds the portals and disk
 * targets held in FlashBootState. Each host that succeeds gets a snapshot of disk UUID to current
 * target, and the map is stored back in the state. A failure on one host is logged and the loop
 * moves on, so the action fails only when no host was configured. cleanup enumerates the hosts
 * again and removes the same targets from every one of them, using the portals the state still
 * holds.
 */
package com.ralvidex.nbr.controller.vmware.backup.flash;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PrepareHostAction extends ActionBase {

    /**
     * Hosts are handled independently: a failure on one is logged and the next is tried, and
     * isConfigured records whether at least one host accepted the targets.
     */
    private void doExecute(VmwareJobTicket ticket, FlashBootState state) throws ActionException {
        final VmBootJob job = ticket.getBackupFlashBootJob();
        final VmwareService vmService = ticket.getVmwareTarget();

        final ArrayList<TargetHostInfo> hosts = vmService.enumerateHosts(job.getTargetHostInfo());
        // An empty enumeration leaves nowhere to attach the disks, so it fails up front as
        // INVALID_ARGUMENT rather than as the ISCSI_FAILURE thrown below.
        if (hosts.isEmpty()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

        final Map<String, Map<String, String>> hostToDiskTargetCurrentMap = new HashMap<>(hosts.size());
        boolean isConfigured = false;
        for (final TargetHostInfo host : hosts) {
            boolean isFirewallConfigured = vmService.checkSoftwareInternetScisFirewall(host.getUuid());
            if (false == isFirewallConfigured) {
                try {
                    vmService.enableSoftwareInternetScisFirewall(host.getUuid());
                } catch (ActionException ex) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Failed to enable iSCSI firewall rule on {0}",
                            new Object[]{host.getName()});
                    // A host whose firewall rule cannot be enabled is skipped entirely, without
                    // trying the initiator or the targets on it.
                    continue;
                }
            }
            try {
                // If either call returns false the host is left out of the map without any log,
                // and it does not count as configured.
                if (vmService.enableSoftwareInternetScsi(host.getUuid())) {
                    if (vmService.addSoftwareInternetScsiTargets(host.getUuid(), state.getIscsiPortals(), state.getDisksState())) {
                        // Each disk's current target is read right after the targets were added on
                        // this host and keyed by disk UUID; with two disks and two configured
                        // hosts the result holds two entries of two entries each.
                        final Map<String, String> diskCurrentTargetMap = new HashMap<String, String>();
                        for (final DiskState disk : state.getDisksState().values()) {
                            diskCurrentTargetMap.put(disk.getUuid(), disk.getTargetCurrent());
                        }
                        hostToDiskTargetCurrentMap.put(host.getUuid(), diskCurrentTargetMap);
                        isConfigured = true;
                    }
                }
            } catch (ActionException ex) {
                // ActionExceptions from enabling or adding are only logged, so the remaining hosts
                // still get a chance.
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, ex);
            }
        }

        if (false == isConfigured)
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.ISCSI_FAILURE);

        // Only configured hosts appear as keys, and the map replaces whatever the state held
        // before.
        state.setHostToDiskTargetCurrentMap(hostToDiskTargetCurrentMap);
    }

    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            // The casts require a VmwareJobTicket and a FlashBootState; any other type fails with
            // ClassCastException before any work is done.
            doExecute((VmwareJobTicket) ticket, (FlashBootState) state);
        } catch (StoppedActionException ex) {
            // A stop is rethrown as is, with no notification event attached.
            throw ex;
        } catch (VmwareActionException ex) {
            // Connection and management-restriction failures get events pointing at the target
            // role; every other VMware reason, including the ISCSI_FAILURE from doExecute, falls
            // to the host-type choice.
            switch (ex.getVmwareReason()) {
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15,
                            ex, new Hint[]{RoleHint.target()}));
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36,
                            ex, new Hint[]{RoleHint.target()}));
                    break;
                default:
                    // The event depends on whether the job's target host info is of type ESX.
                    if (((VmwareJobTicket)ticket).getBackupFlashBootJob().getTargetHostInfo().getType().equals(Constants.TYPE.ESX)) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error142,
                                ex, new Hint[]{}));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error146,
                                ex, new Hint[]{}));
                    }
                    break;
            }
            throw ex;
        } catch (ActionException ex) {
            // Plain ActionExceptions, such as the INVALID_ARGUMENT for an empty host list, use the
            // same ESX-or-not choice as the VMware default case.
            if (((VmwareJobTicket)ticket).getBackupFlashBootJob().getTargetHostInfo().getType().equals(Constants.TYPE.ESX)) {
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error142,
                        ex, new Hint[]{}));
            } else {
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error146,
                        ex, new Hint[]{}));
            }
            throw ex;
        }
    }

    private void doCleanup(VmwareJobTicket ticket, FlashBootState state, ArrayList<TargetHostInfo> hosts) {
        // * VMware Flash VM Boot *

        if (null == state.getIscsiPortals()) {
            // Without portals there is nothing to remove targets from, so cleanup stops here.
            return;
        }

        final VmwareService vmService;
        // Cleanup never throws: a failure to get the service or to enumerate hosts is logged at
        // debug level and the remaining steps are skipped.
        try {
            vmService = ticket.getVmwareTarget();
        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, ignore);
            return;
        }

        // cleanup always passes null, so the hosts are enumerated again here instead of reusing
        // the list from execute.
        if (null == hosts) {
            try {
                hosts = vmService.enumerateHosts(ticket.getBackupFlashBootJob().getTargetHostInfo());
            } catch (ActionException ignore) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, ignore);
                return;
            }
        }
        if (hosts.isEmpty()) {
            return;
        }

        // Targets are removed by their base names, not by the current names recorded per host in
        // execute.
        final ArrayList<String> targets = new ArrayList<String>(state.getDisksState().size());
        for (final DiskState disk : state.getDisksState().values()) {
            targets.add(disk.getTargetBase());
        }
        // Removal is attempted on every enumerated host, including hosts that were skipped or
        // failed during execute.
        for (final TargetHostInfo host : hosts) {
            vmService.removeSoftwareInternetScsiTargets(host.getUuid(), state.getIscsiPortals(), targets);
        }
    }

    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((VmwareJobTicket) ticket, (FlashBootState) state, null);
    }

}
