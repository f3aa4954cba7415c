/*
 * Prepares changed block tracking (CBT) on the source VM of a vCloud backup before its disks are
 * read, and records the result in the shared ExecutionState. doExecute first rejects hardware too
 * old for CBT, then either checks the existing tracking or, when the job asks for a reset, turns
 * tracking off and back on; each Cbt.set call is followed by a snapshot create/remove cycle
 * through snapshotCycle. Per-disk flags and base actions in the state are changed along the way,
 * so later actions see which disks need a full rebuild. execute wraps doExecute and attaches a
 * notification event to each known VcloudActionException reason before rethrowing it.
 */
package com.ralvidex.nbr.controller.vcloud.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmBackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.vcloud.job.VcloudJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.state.ExecutionState;
import com.ralvidex.nbr.controller.vcloud.utils.Cbt;
import com.ralvidex.nbr.controller.vcloud.utils.Snapshot;
import com.ralvidex.nbr.controller.vcloud.utils.VcloudService;
import com.ralvidex.nbr.controller.vcloud.utils.Vm;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;

public class ManageCBTAction extends ActionBase
{
    /**
     * Pause in milliseconds after a CBT reset and its snapshot cycle, before tracking is enabled
     * again.
     */
    private static long RESET_WAIT_PERIOD = 5000l;
    /**
     * Compared with VirtualDisk.getCapacityInKB, so 256 * 1024 * 1024 = 268,435,456 KB, which is
     * 256 GiB.
     */
    private static long MAX_DISK_SIZE = 256 * 1024 * 1024;

    /**
     * Builds one Cbt.DiskTicket per disk the backup job maps as selected, keyed by the device key
     * as a string. Capacity and the reset flag come from the DiskState with the same device key; a
     * disk with no matching state keeps the ticket's defaults. Only VmBackupJob is accepted; any
     * other job type ends in INTERNAL_ERROR.
     */
    public static HashMap<String, Cbt.DiskTicket> buildDisksMapping(VcloudJobTicket ticket, ExecutionState state) throws ActionException
    {
        VmSaveJob<VcloudHypervisorHostInfo> save = ticket.getSaveJob();
        HashMap<String, Cbt.DiskTicket> disksMapping = new HashMap<>();

        if (save instanceof VmBackupJob) {
            for (String disk : ((VmBackupJob) save).getVmMappingInfo().getVdiskMapping().keySet()) {
                // Disks mapped to false are left out, so Cbt.set and Cbt.check never see them.
                if (((VmBackupJob) save).getVmMappingInfo().getVdiskMapping().get(disk)) {
                    disksMapping.put(disk, new Cbt.DiskTicket());
                    for (DiskState hint : state.getDisksState().values()) {
                        if (disk.equals(Integer.toString(hint.getDeviceKey()))) {
                            disksMapping.get(disk)
                                    .setCapacity(hint.getCapacity())
                                    .setRequiresReset(hint.isCbtRequiresReset());
                            break;
                        }
                    }
                }
            }
            return disksMapping;
        }

        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Invalid job type");
    }

    /**
     * Copies reset requests from the tickets back into the execution state. As in the lookup
     * above, tickets are matched against the device key as a string. Only flags are
     * set, never cleared.
     */
    public static void retainResetFlags(HashMap<String, Cbt.DiskTicket> disksMapping, ExecutionState state)
    {
        for (String disk : disksMapping.keySet()) {
            if (disksMapping.get(disk).requiresReset()) {
                for (DiskState hint : state.getDisksState().values()) {
                    if (disk.equals(Integer.toString(hint.getDeviceKey()))) {
                        hint.setCbtRequiresReset(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates a temporary snapshot on the source VM and removes it again at once. The watchdog is
     * told about the snapshot before it is created, and the entry is withdrawn only once the
     * snapshot is known to be gone or, after a TIMEOUT, on that exception's path.
     */
    private void snapshotCycle(VcloudJobTicket ticket, ExecutionState state) throws ActionException
    {
        VmSaveJob<VcloudHypervisorHostInfo> save = ticket.getSaveJob();
        String snapshotName = StringUtils.tempSnapshotName(ticket.getUuid());

        ticket.getWatchdog().reportCreation(new ReportCreationRequest(
                Constants.TYPE.VM, save.getSourceVm().getIdentifier(),
                Constants.TYPE.SNAPSHOT, snapshotName, RoleHint.source()));

        VcloudService service = ticket.getVcloudSource();
        ManagedObjectReference snapshotMor = null;

        try {
            snapshotMor = Snapshot.create(
                Vm.newObject(save.getSourceVm().getIdentifier(), service),
                snapshotName, StringUtils.recoveryPointDescription(ticket.getTimestamp()), false, service, ticket.getStopToken(), false);
        }
        catch(ActionException ex)
        {
            // On TIMEOUT the watchdog entry is withdrawn; any other create failure instead queues
            // the name for source snapshot cleanup. Both paths rethrow, so the caller still fails.
            if (ex instanceof VcloudActionException && ((VcloudActionException)ex).getVcloudReason().equals(VcloudActionException.VcloudFailureReason.TIMEOUT))
            {
                ReportRemovalRequest removalRequest = new ReportRemovalRequest(Constants.TYPE.VM, save.getSourceVm().getIdentifier(), Constants.TYPE.SNAPSHOT, snapshotName);
                ticket.getWatchdog().reportRemoval(removalRequest);
            }
            else
            {
                state.addSourceSnapshotCleanup(snapshotName);
            }
            throw ex;
        }

        // A null reference from Snapshot.create skips removal and leaves the watchdog entry in
        // place.
        if (null != snapshotMor) {
            try {
                Snapshot.remove(snapshotMor, service, ticket.getStopToken());

                ReportRemovalRequest removalRequest = new ReportRemovalRequest(Constants.TYPE.VM, save.getSourceVm().getIdentifier(), Constants.TYPE.SNAPSHOT, snapshotName);
                ticket.getWatchdog().reportRemoval(removalRequest);
            } catch (ActionException ex) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ex);
                state.addSourceSnapshotCleanup(snapshotName);
                ticket.getEvent().create(NotificationService.ID.error20, StringHint.of(snapshotName)).post();
            }
        }
    }

    /**
     * Runs the CBT preparation, and may return early at three points: tracking is already fine,
     * the hardware is too old and the fallback is not FAIL, or an earlier step throws. Otherwise
     * it ends by enabling CBT, cycling a snapshot and checking the result.
     */
    public void doExecute(VcloudJobTicket ticket, ExecutionState state) throws ActionException
    {
        VmSaveJob<VcloudHypervisorHostInfo> save = ticket.getSaveJob();
        VcloudService service = ticket.getVcloudSource();
        VirtualMachine vm = Vm.newObject(save.getSourceVm().getIdentifier(), service);

        // Plain string comparison: "vmx-04" sorts below "vmx-07" and is rejected, while "vmx-10"
        // sorts above it because '1' > '0'.
        if (vm.getConfig().getVersion().compareTo("vmx-07") < 0) {
            if (ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL) {
                throw new VcloudActionException(VcloudActionException.VcloudFailureReason.VM_STATE).setHint("version");
            } else {
                ticket.getEvent().create(NotificationService.ID.error25, LocalizedStringHint.of("notification.hint.vmware.cbt")).post();
                return;
            }
        }

        // Any true result stops the action before the disk mapping is built; execute turns this
        // into an error284 event.
        boolean checkCbtExceptionOnVsphere7 = this.checkCbtExceptionOnVsphere7(ticket, state);
        if(checkCbtExceptionOnVsphere7) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.CBT_CHANGE_TRACKING).setHint("version");
        }

        HashMap<String, Cbt.DiskTicket> disksMapping = buildDisksMapping(ticket, state);

        // Without a requested reset, tracking that Cbt.check already accepts needs no change and
        // the method returns.
        if (save.isResetCbt() == false) {
            try {
                if (Cbt.check(true, save.getSourceVm().getIdentifier(), service, disksMapping)) {
                    return;
                }
            } catch (VcloudActionException ex) {
                switch (ex.getVcloudReason()) {
                case CONNECTION:
                    throw ex;
                // A required reset is only tolerated with the PROPRIETARY fallback; then the flags
                // found by Cbt.check are stored in the state, disks with no base action are set to
                // REBUILD, and the code goes on to enable CBT.
                case CBT_REQUIRES_RESET:
                    if (ticket.cbtFallbackAction() != JobConstants.DIFF_TRACKING_FALLBACK_ACTION.PROPRIETARY) {
                        throw ex;
                    }
                    ticket.getEvent().create(NotificationService.ID.error129).post();
                    retainResetFlags(disksMapping, state);
                    for (DiskState disk : state.getDisksState().values()) {
                        if (disk.isCbtRequiresReset()
                                && disk.getBaseAction() == com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.NONE) {
                            disk.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD);
                        }
                    }
                    break;
                // The exception gets an event and is marked non-critical but is not rethrown, so
                // enabling CBT still runs. Its hint is cast to StringHint for the event text.
                case INDEPENDENT_DISK_FAILURE:
                    ex.setEvent(
                        ticket.getEvent().create(NotificationService.ID.error19, ex, LocalizedStringHint.of("notification.error19.reason.independent.disk.failure",((StringHint)ex.getHint()).getText())));
                    ex.setCritical(false);
                    break;
                // Any other reason is only logged and the method goes on to enable CBT.
                default:
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, ex);
                    break;
                }
            }
        } else {
            PluginInfoService.getService().info(PluginInfoService.Component.WSDK, "Reseting CBT on VM " + save.getSourceVm().getName());
            try {
                // Turns tracking off on the selected disks and cycles a snapshot. Any failure of
                // either step becomes CBT_RESET_FAILED, which execute reports as error133.
                Cbt.set(false, save.getSourceVm().getIdentifier(), service, disksMapping);
                snapshotCycle(ticket, state);
            } catch (ActionException ignore) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to disable CBT", ignore);
                throw new VcloudActionException(VcloudActionException.VcloudFailureReason.CBT_RESET_FAILED, ignore);
            }
            // After a reset every disk's change id is cleared and its reset flag dropped. Disks
            // with base action NONE get REBUILD, so they are read in full next.
            for (DiskState disk : state.getDisksState().values()) {
                disk.setChangeId(null)
                    .setCbtRequiresReset(false);
                if (disk.getBaseAction() == com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.NONE) {
                    disk.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD);
                }
            }
            // An interrupt only cuts the wait short.
            try { Thread.sleep(RESET_WAIT_PERIOD); } catch (InterruptedException e) {}
            ticket.getEvent().create(NotificationService.ID.error121,
                    LocalizedStringHint.of("notification.hint.vmware.cbt"), LocalizedStringHint.of("notification.error121.text.fix")).post();
        }

        // Reached on every path that has not returned or thrown: enables tracking for the selected
        // disks and cycles a snapshot, then verifies with Cbt.check(false, ...).
        Cbt.set(true, save.getSourceVm().getIdentifier(), service, disksMapping);
        snapshotCycle(ticket, state);

        if (false == Cbt.check(false, save.getSourceVm().getIdentifier(), service, disksMapping)) {
            // A powered-off VM either fails with hint "power" (error128 in execute) or, without
            // the FAIL fallback, switches the state to proprietary tracking. Any other power state
            // fails with CBT_FAILED or posts only error23.
            if (vm.getRuntime().getPowerState().equals(VirtualMachinePowerState.POWERED_OFF)) {
                if (ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL) {
                    throw new VcloudActionException(VcloudActionException.VcloudFailureReason.VM_STATE).setHint("power");
                } else {
                    ticket.getEvent().create(NotificationService.ID.error92).post();
                    state.setForceProprietaryTracking();
                }
            } else {
                if (ticket.cbtFallbackAction() == JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL) {
                    throw new VcloudActionException(VcloudActionException.VcloudFailureReason.CBT_FAILED);
                } else {
                    ticket.getEvent().create(NotificationService.ID.error23,
                            LocalizedStringHint.of("notification.hint.vmware.cbt")).post();
                }
            }
        }
    }

    /**
     * Casts both arguments to the vCloud types, so it accepts only a VcloudJobTicket and a vmware
     * ExecutionState. Only VcloudActionException is handled here; other ActionExceptions pass
     * through unchanged.
     */
    @Override
    public void execute(com.ralvidex.nbr.controller.job.JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state)
            throws ActionException
    {
        try {
            doExecute((VcloudJobTicket)ticket, (ExecutionState)state);
        } catch (VcloudActionException ex) {
            switch (ex.getVcloudReason()) {
            case CONNECTION:
            case TIMEOUT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.source()));
                break;
            case CBT_REQUIRES_RESET:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error124, ex));
                break;
            case RESTRICTED_TO_MANAGEMENT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex, RoleHint.source()));
                break;
            case TOO_MANY_SNAPSHOT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.joex15, ex));
                break;
            case CBT_FAILED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error126, ex, LocalizedStringHint.of("notification.hint.vmware.cbt")));
                break;
            case CBT_RESET_FAILED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error133, ex, LocalizedStringHint.of("notification.hint.vmware.cbt")));
                break;
            case CBT_CHANGE_TRACKING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error284, ex, LocalizedStringHint.of("notification.hint.vmware.cbt")));
                break;
            // A VM_STATE hint other than "version" or "power" gets no event, but the exception is
            // still rethrown.
            case VM_STATE:
                if ((ex.getHint()).equals("version")) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error125, ex, LocalizedStringHint.of("notification.hint.vmware.cbt")));
                } else if ((ex.getHint()).equals("power")) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error128, ex));
                }
                break;
            default:
                break;
            }
            throw ex;
        }
    }

    public boolean checkCbtExceptionOnVsphere7(VcloudJobTicket ticket, ExecutionState state) throws ActionException {
        JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);

        boolean isOverCapacity = false;

        // Check if we use hot-add mode
        boolean limitedMode = JobConstants.TRANSPORT_MODE.HOT_ADD == ticket.getTransporterMode();
        boolean diffTrackingMode = JobConstants.DIFF_TRACKING_MODE.HYPERVISOR == dtMode || JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK == dtMode;

        if(limitedMode && diffTrackingMode) {

            // Get VM's configurations
            VmSaveJob<VcloudHypervisorHostInfo> save = ticket.getSaveJob();
            VcloudService service = ticket.getVcloudSource();
            VirtualMachine vm = Vm.newObject(save.getSourceVm().getIdentifier(), service);
            String hwVersion = vm.getConfig().getVersion();

            // Check if some of the VM's disks are bigger than 256GB
            for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
                if ( device instanceof VirtualDisk) {
                    VirtualDisk disk = (VirtualDisk) device;
                    if (disk.getCapacityInKB() > MAX_DISK_SIZE) {
                        isOverCapacity = true;
                        break;
                    }
                }
            }

            String transporterVmMorId = ticket.getSourceVcloudTransporter().getVmMorId();
            // The disk scan has already run, but without a transporter VM id the host cannot be
            // looked up, so the check answers false.
            if(null == transporterVmMorId || transporterVmMorId.isEmpty()) return false; // Check for potential NPE

            VirtualMachine transporterVm = Vm.newObject(transporterVmMorId, service);
            HostSystem host = new HostSystem(service.getServerConnection(), transporterVm.getRuntime().getHost());
            String version = host.getSummary().getConfig().getProduct().getApiVersion();

            // Fail if the VM hardware version is 17 or higher, some of the VM's disks are bigger
            // than 256GB and the transporter host API version is below 7.0.0.0
            return com.ralvidex.nbr.controller.vcloud.utils.StringUtils.numericHardwareVersion(hwVersion) >= 17 && isOverCapacity && version.compareTo("7.0.0.0") < 0;
        }

        return false;
    }
}
