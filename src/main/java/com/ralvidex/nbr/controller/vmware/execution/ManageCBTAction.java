/*
 * Prepares VMware changed block tracking (CBT) on the source VM before a backup or replication.
 * doExecute checks the VM hardware version and a vSphere 7 disk-size case, then builds a per-disk
 * ticket map from the execution state. It either checks the current CBT state or, on a requested
 * reset, disables CBT and runs a snapshot cycle. It then enables CBT, runs another snapshot cycle
 * and verifies the result. Disk states are updated along the way (reset flags, change ids, base
 * actions), and execute turns the VMware failure reasons into notification events before
 * rethrowing them.
 */
package com.ralvidex.nbr.controller.vmware.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.utils.Cbt;
import com.ralvidex.nbr.controller.vmware.utils.Snapshot;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;

/**
 * Runs as one job action; the job framework calls execute, which delegates to doExecute and
 * decorates any VMware failure with an event.
 */
public class ManageCBTAction extends ActionBase {
    // Amount of time needed by vSphere between cbt reset and further operations on the VM
    private static long RESET_WAIT_PERIOD = 5 * 1000; // 5s
    /**
     * Compared against VirtualDisk.getCapacityInKB, so the unit is KB: 268435456 KB is 256 GB, and
     * a 300 GB disk (314572800 KB) counts as over capacity.
     */
    private static long MAX_DISK_SIZE = 256 * 1024 * 1024; // 256GB

    /**
     * Builds the disk-key to Cbt.DiskTicket map that the Cbt check/set calls use. Only disks
     * selected by the job's vdisk mapping get an entry. Each ticket takes its capacity and reset
     * flag from the first DiskState whose source base equals the disk key. If no DiskState
     * matches, the ticket keeps its defaults.
     */
    public static HashMap<String, Cbt.DiskTicket> buildDisksMapping(final VmwareJobTicket ticket,
            final ExecutionState state) throws ActionException {
        VmSaveJob<VmwareHypervisorHostInfo> save = ticket.getSaveJob();

        HashMap<String, Cbt.DiskTicket> disksMapping = new HashMap<String, Cbt.DiskTicket>();
        // Backup and replication jobs store their disk selection differently, so each has its own
        // loop.
        if (save instanceof VmBackupJob) {
            for (String disk : ((VmBackupJob)save).getVmMappingInfo().getVdiskMapping().keySet()) {
                // For backups, the mapping value is a flag: only disks mapped to true are tracked.
                if (((VmBackupJob)save).getVmMappingInfo().getVdiskMapping().get(disk)) {
                    disksMapping.put(disk, new Cbt.DiskTicket());
                    for (final DiskState diskState : state.getDisksState().values()) {
                        if (disk.equals(diskState.getSourceBase())) {
                            disksMapping.get(disk)
                                .setCapacity(diskState.getCapacity())
                                .setRequiresReset(diskState.isCbtRequiresReset());
                            break;
                        }
                    }
                }
            }
        } else if (save instanceof VmReplicationJob) {
            for (String disk : ((VmReplicationJob) save).getVmMappingInfo().getVdiskMapping().keySet()) {
                // For replications, any disk with a non-null mapping value is tracked.
                if (null != ((VmReplicationJob) save).getVmMappingInfo().getVdiskMapping().get(disk)) {
                    disksMapping.put(disk, new Cbt.DiskTicket());
                    for (final DiskState diskState : state.getDisksState().values()) {
                        if (disk.equals(diskState.getSourceBase())) {
                            disksMapping.get(disk)
                                    .setCapacity(diskState.getCapacity())
                                    .setRequiresReset(diskState.isCbtRequiresReset());
                            break;
                        }
                    }
                }
            }
        } else {
            // Only backup and replication jobs can drive CBT management; any other save job type
            // fails the action.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Invalid job type");
        }
        return disksMapping;
    }

    /**
     * Copies reset flags from the ticket map back into the matching DiskState entries after
     * Cbt.check may have set them. It only ever sets the flag to true and never clears a flag
     * already in the state.
     */
    public static void retainResetFlags(HashMap<String, Cbt.DiskTicket> disksMapping, ExecutionState state) {
        for (String disk : disksMapping.keySet()) {
            if (disksMapping.get(disk).requiresReset()) {
                for (final DiskState diskState : state.getDisksState().values()) {
                    if (disk.equals(diskState.getSourceBase())) {
                        diskState.setCbtRequiresReset(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates and immediately removes a temporary snapshot on the source VM so that a CBT enable
     * or disable takes effect. The watchdog is told about the snapshot before creation, so a crash
     * leaves a record of it.
     */
    private void snapshotCycle(final VmwareJobTicket ticket, final ExecutionState state) throws ActionException {

        VmSaveJob<VmwareHypervisorHostInfo> save = ticket.getSaveJob();
        String snapshotName = StringUtils.tempSnapshotName(ticket.getUuid());

        // Report snapshot creation
        ticket.getWatchdog().reportCreation(new ReportCreationRequest(
                Constants.TYPE.VM, save.getSourceVm().getIdentifier(),
                Constants.TYPE.SNAPSHOT, snapshotName,
                RoleHint.source()
        ));

        VmwareService service = ticket.getVmwareSource();
        // Cleanup any cbt cycle snapshot after cbt reset
        ManagedObjectReference snapshotMor = null;
        // The snapshot is taken without memory and without quiescing, which keeps the cycle as
        // light as possible.
        try {
            snapshotMor = Snapshot.create(
                    Vm.newObject(save.getSourceVm().getIdentifier(), service),
                    snapshotName,
                    StringUtils.recoveryPointDescription(ticket.getTimestamp()),
                    false, // memory
                    service,
                    // do not ignore VMware state
                    ticket.getStopToken(), false,
                    ticket,
                    true // no quiesce
            );
        } catch (ActionException ex) {
            // Do not add snapshot to cleanup if it was not completed
            if (ex instanceof VmwareActionException && ((VmwareActionException) ex)
                    .getVmwareReason().equals(VmwareActionException.VmwareFailureReason.TIMEOUT)) {
                // Report snapshot removal if timeout exception
                ReportRemovalRequest removalRequest = new ReportRemovalRequest(
                        Constants.TYPE.VM, save.getSourceVm().getIdentifier(),
                        Constants.TYPE.SNAPSHOT, snapshotName);
                ticket.getWatchdog().reportRemoval(removalRequest);
            } else {
                // On a timeout the snapshot is treated as never made and its report is withdrawn.
                // Any other creation failure may have left a snapshot behind, so it is queued for
                // source cleanup.
                state.addSourceSnapshotCleanup(snapshotName);
            }
            throw ex;
        }
        // A failed removal is not fatal: the snapshot is queued for later cleanup and an error20
        // event names it, so the CBT step itself still succeeds.
        if (null != snapshotMor) {
            try {
                Snapshot.remove(snapshotMor, service, ticket.getStopToken());
                // Report snapshot removal if removal successful
                ReportRemovalRequest removalRequest = new ReportRemovalRequest(
                        Constants.TYPE.VM, save.getSourceVm().getIdentifier(),
                        Constants.TYPE.SNAPSHOT, snapshotName
                );
                ticket.getWatchdog().reportRemoval(removalRequest);
            } catch (ActionException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ex);
                // Add snapshot to cleanup if remove has been failed
                state.addSourceSnapshotCleanup(snapshotName);
                ticket.getEvent().create(NotificationService.ID.error20, StringHint.of(snapshotName)).post();
            }
        }
    }

    /**
     * Decides whether CBT can be used, resetting or enabling it as needed. On failure it either
     * throws or falls back according to ticket.cbtFallbackAction().
     */
    public void doExecute(final VmwareJobTicket ticket, final ExecutionState state) throws ActionException {
        VmSaveJob<VmwareHypervisorHostInfo> save = ticket.getSaveJob();

        VmwareService service = ticket.getVmwareSource();
        VirtualMachine vm = Vm.newObject(save.getSourceVm().getIdentifier(), service);

        // check if vm version allows CBT
        if (vm.getConfig().getVersion().compareTo("vmx-07") < 0) {
            // The version check compares strings, so "vmx-04" sorts below "vmx-07" and "vmx-13"
            // above it. Under a FAIL fallback the "version" hint later selects event error125.
            // Otherwise an error25 event is posted and CBT is left untouched.
            if (ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VM_STATE).setHint("version");
            } else {
                ticket.getEvent().create(NotificationService.ID.error25,
                    LocalizedStringHint.of("notification.hint.vmware.cbt")).post();
                return;
            }
        }

        // Refuses hot-add runs that would hit the large-disk CBT case on a pre-7.0 transporter
        // host; see checkCbtExceptionOnVsphere7.
        boolean checkCbtExceptionOnVsphere7 = checkCbtExceptionOnVsphere7(ticket, state);
        if (checkCbtExceptionOnVsphere7) {
            throw new VmwareActionException(
                VmwareActionException.VmwareFailureReason.CBT_CHANGE_TRACKING).setHint("version");
        }

        HashMap<String, Cbt.DiskTicket> disksMapping = buildDisksMapping(ticket, state);

        // Without a requested reset, the current CBT state is checked first. If it is already
        // usable, the method returns before enabling CBT or running a snapshot cycle.
        if (false == save.isResetCbt()) {
            // check for CBT state
            try {
                if (Cbt.check(true, save.getSourceVm().getIdentifier(), service, disksMapping)) {
                    // Do not need to reset CBT: VM is good
                    return;
                }
            } catch (VmwareActionException ex) {
                // Every case except CONNECTION and a non-proprietary CBT_REQUIRES_RESET falls
                // through to re-enabling CBT below.
                switch (ex.getVmwareReason()) {
                case CONNECTION:
                    // Fail immediately
                    throw ex;
                // With the PROPRIETARY fallback, disks flagged for reset are marked for a REBUILD
                // base. This is done only where no base action was chosen yet, and CBT is then
                // enabled again.
                case CBT_REQUIRES_RESET:
                    // fall-back on proprietary change tracking
                    if (ticket.cbtFallbackAction() != JobConstants.DIFF_TRACKING_FALLBACK_ACTION
                            .PROPRIETARY) {
                        throw ex;
                    }
                    ticket.getEvent().create(NotificationService.ID.error129).post();
                    retainResetFlags(disksMapping, state);
                    // DiffBaseAction is named in full because the imported DiskState is the VMware
                    // state class, not the one that declares this enum.
                    for (DiskState disk : state.getDisksState().values()) {
                        if ((disk.isCbtRequiresReset()) && (disk.getBaseAction() == com.ralvidex.nbr
                                .controller.state.DiskState.DiffBaseAction.NONE)) {
                            disk.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction
                                    .REBUILD);
                        }
                    }
                    break;
                // The exception gets a non-critical event attached but is not rethrown, so the
                // action continues and enables CBT.
                case INDEPENDENT_DISK_FAILURE: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error19, ex,
                        // get independent disk source data from hint (this is safe as long as the hint is only provided by the check)
                        LocalizedStringHint.of("notification.error19.reason.independent.disk.failure",
                                ((StringHint)ex.getHint()).getText())
                    ));

                    // do not fail on the CBT state
                    ex.setCritical(false);
                    break;
                }
                default:
                    // log and proceed with reset attempt
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ex);
                    break;
                }
            }
        } else {
            // reset VM
            PluginInfoService.getService().info(PluginInfoService.Component.WSDK,
                "Reseting CBT on VM " + save.getSourceVm().getName());
            // Disabling CBT only takes effect after a snapshot cycle, so both run under one try.
            // Any failure there becomes CBT_RESET_FAILED, which execute maps to event error133.
            try {
                // disable CBT
                Cbt.set(false, save.getSourceVm().getIdentifier(), service, disksMapping);

                // snapshot cycle
                snapshotCycle(ticket, state);
            } catch (ActionException ignore) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                        "Failed to disable CBT", ignore);
                throw new VmwareActionException(
                        VmwareActionException.VmwareFailureReason.CBT_RESET_FAILED, ignore);
            }
            // After a reset, earlier change ids are no longer valid. Every disk loses its change
            // id and reset flag, and disks with no base action are set to REBUILD.
            for (DiskState disk : state.getDisksState().values()) {
                disk.setChangeId(null).setCbtRequiresReset(false);
                if (disk.getBaseAction() == com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.NONE) {
                    disk.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction
                            .REBUILD);
                }
            }
            // Gives vSphere time to settle after the reset before CBT is enabled again; an
            // interrupt only shortens the wait.
            try {
                Thread.sleep(RESET_WAIT_PERIOD);
            } catch (InterruptedException e) {
                /* ignored */
            }
            ticket.getEvent().create(NotificationService.ID.error121,
                LocalizedStringHint.of("notification.hint.vmware.cbt"),
                LocalizedStringHint.of("notification.error121.text.fix")
            ).post();
        }
        // enable CBT
        Cbt.set(true, save.getSourceVm().getIdentifier(), service, disksMapping);

        // snapshot cycle
        snapshotCycle(ticket, state);

        // The check is run with false here, unlike the true used in the pre-check. A powered-off
        // VM is handled apart because the CBT state may not yet be active before power-on.
        if (false == Cbt.check(false, save.getSourceVm().getIdentifier(), service, disksMapping)) {
            if (vm.getRuntime().getPowerState().equals(VirtualMachinePowerState.POWERED_OFF)) {
                if (ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL) {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VM_STATE)
                            .setHint("power");
                } else {
                    ticket.getEvent().create(NotificationService.ID.error92).post();
                    // Under a non-FAIL fallback, this run falls back to proprietary change
                    // tracking instead of failing.
                    state.setForceProprietaryTracking();
                }
            } else {
                if (ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL) {
                    throw new VmwareActionException(
                            VmwareActionException.VmwareFailureReason.CBT_FAILED);
                } else {
                    ticket.getEvent().create(NotificationService.ID.error23,
                        LocalizedStringHint.of("notification.hint.vmware.cbt")
                    ).post();
                }
            }
        }
    }

    /**
     * Catches only VmwareActionException; other ActionExceptions pass through without an event.
     */
    @Override
    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state)
            throws ActionException {
        try {
            doExecute((VmwareJobTicket) ticket, (ExecutionState) state);
        } catch (VmwareActionException ex) {
            // Each reason gets a matching notification event, then the same exception is rethrown.
            // Reasons not listed keep whatever event they already carry.
            switch (ex.getVmwareReason()) {
            case CONNECTION:
            case TIMEOUT:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error15, ex, RoleHint.source()));
                break;
            case CBT_REQUIRES_RESET:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error124, ex));
                break;
            case RESTRICTED_TO_MANAGEMENT:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error36, ex, RoleHint.source()));
                break;
            case TOO_MANY_SNAPSHOT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.joex15, ex));
                break;
            case CBT_FAILED:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error126, ex,
                        LocalizedStringHint.of("notification.hint.vmware.cbt")));
                break;
            case CBT_RESET_FAILED:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error133, ex,
                        LocalizedStringHint.of("notification.hint.vmware.cbt")));
                break;
            case CBT_CHANGE_TRACKING:
                ex.setEvent(ticket.getEvent().create(
                    NotificationService.ID.error284, ex,
                    LocalizedStringHint.of("notification.hint.vmware.cbt")));
                break;
            case VM_STATE:
                // The hint set at the throw site picks the event: "version" from the hardware
                // check, "power" from the powered-off check. Any other hint gets no event.
                if (ex.getHint().equals("version")) {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error125, ex,
                            LocalizedStringHint.of("notification.hint.vmware.cbt")));
                } else if (ex.getHint().equals("power")) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error128, ex));
                }
                break;
            case MIGRATION_TIMEOUT:
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error385, ex,
                        LocalizedStringHint.of("notification.reason.vmware.migration.vm")));
                // A migration timeout is always made critical, whatever the thrower set.
                ex.setCritical(true);
                break;
            default:
                break;
            }
            throw ex;
        }
    }

    public boolean checkCbtExceptionOnVsphere7(VmwareJobTicket ticket, ExecutionState state)
        throws ActionException {
        JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
        boolean isOverCapacity = false;
        boolean limitedMode = JobConstants.TRANSPORTER_MODE.HOT_ADD == ticket.getTransporterMode();
        boolean diffTrackingMode = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == dtMode || JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == dtMode;
        if (limitedMode && diffTrackingMode) {
            VmSaveJob<VmwareHypervisorHostInfo> save = ticket.getSaveJob();

            VmwareService service = ticket.getVmwareSource();
            VirtualMachine vm = Vm.newObject(save.getSourceVm().getIdentifier(), service);

            String hwVersion = vm.getConfig().getVersion();
            // The loop stops at the first disk over the limit, since one is enough.
            for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
                if (device instanceof VirtualDisk) {
                    VirtualDisk disk = (VirtualDisk) device;
                    if (disk.getCapacityInKB() > MAX_DISK_SIZE) {
                        isOverCapacity = true;
                        break;
                    }
                }
            }
            // source side
            String transporterVmMorId = ticket.getSourceVmwareTransporter().getVmMorId();
            // Without a transporter VM reference the host version is unknown, so the case is not
            // reported.
            if (null != transporterVmMorId && !transporterVmMorId.isEmpty()) {
                VirtualMachine transporterVm = Vm.newObject(transporterVmMorId, service);
                HostSystem host = new HostSystem(service.getServerConnection(),
                        transporterVm.getRuntime().getHost());
                // The API version read is that of the host running the transporter VM, not the
                // source VM's host.
                String version = host.getSummary().getConfig().getProduct().getApiVersion();
                return ((com.ralvidex.nbr.controller.vmware.utils.StringUtils
                        .numericHardwareVersion(hwVersion) >= 17) && (isOverCapacity) &&
                        (version.compareTo("7.0.0.0") < 0));
            } else {
                return false;
            }

        } else {
            return false;
        }
    }
}
