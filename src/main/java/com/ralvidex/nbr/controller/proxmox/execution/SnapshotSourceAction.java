/*
 * Creates the source-side VM snapshot for a backup or replication job and turns its failures into
 * notification events. execute casts the ticket and state to their Proxmox forms and calls
 * doExecute. doExecute reads the VM config, may stamp a recovery-point name, re-resolves source
 * disks for replication, then calls Snapshot.create; a tolerated quiescing failure is reported and
 * the snapshot is retried without quiescing. Exceptions leaving doExecute are mapped to events in
 * execute, or in setProxmoxFailureEvent for ProxmoxActionException, and rethrown. commit and
 * cleanup both run doCleanup; commit records any failure in the shared ExecutionState, while
 * cleanup drops it.
 */
package com.ralvidex.nbr.controller.proxmox.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.state.ExecutionState;
import com.ralvidex.nbr.controller.proxmox.utils.Snapshot;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.HashMap;
import java.util.UUID;

import org.joda.time.DateTime;

public class SnapshotSourceAction extends ActionBase {
    /**
     * Localization key under which transporterDetailsReason wraps the transporter details found on
     * an exception.
     */
    static final String TRANSPORTER_DETAILS_REASON_KEY = "notification.reason.proxmox.transporter.details";

    /**
     * True only for a ProxmoxActionException whose Proxmox reason is QUIESCING_THAW_FINALLY;
     * doExecute uses it to skip the second, unquiesced snapshot attempt for that one reason.
     */
    private boolean isThawFinallyQuiescingError(ActionException ex){
        if (!(ex instanceof ProxmoxActionException)) {
            return false;
        } else {
            ProxmoxActionException.ProxmoxFailureReason reason = ((ProxmoxActionException)ex).getProxmoxReason();
            return reason == ProxmoxActionException.ProxmoxFailureReason.QUIESCING_THAW_FINALLY;
        }
    }

    /**
     * Decides whether a snapshot failure is a quiescing problem the job may tolerate. It matches
     * one of three generic reasons, or a ProxmoxActionException carrying one of the listed
     * guest-agent, script or freeze/thaw reasons. Any other reason, such as GENERIC or the overlay
     * and bitmap failures, gives false, so doExecute rethrows it. QUIESCING_THAW_FINALLY counts as
     * tolerable here, but isThawFinallyQuiescingError later stops the retry for it.
     */
    private boolean isQuiescingError(ActionException ex) {
        return ex.getReason() == ActionException.FailureReason.OS_QUIESCING_FAILED
                ||  ex.getReason() == ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED
                || ex.getReason() == ActionException.FailureReason.VSS_SERVICE_UNAVAILABLE
                ||  (ex instanceof ProxmoxActionException
                && (
                         ((ProxmoxActionException)ex).getProxmoxReason() == ProxmoxActionException.ProxmoxFailureReason.QUIESCING_SCRIPT_MISSING
                         || ((ProxmoxActionException)ex).getProxmoxReason() == ProxmoxActionException.ProxmoxFailureReason.QUIESCING_SCRIPT_PERMISSION_MISSING
                         || ((ProxmoxActionException)ex).getProxmoxReason() == ProxmoxActionException.ProxmoxFailureReason.QUIESCING_THAW_SCRIPT_MISSING
                         || ((ProxmoxActionException)ex).getProxmoxReason() == ProxmoxActionException.ProxmoxFailureReason.QUIESCING_THAW_SCRIPT_PERMISSION_MISSING
                         || ((ProxmoxActionException)ex).getProxmoxReason() == ProxmoxActionException.ProxmoxFailureReason.GUEST_AGENT_NOT_INSTALLED
                         || ((ProxmoxActionException)ex).getProxmoxReason() == ProxmoxActionException.ProxmoxFailureReason.GUEST_AGENT_NOT_RUNNING
                         || ((ProxmoxActionException)ex).getProxmoxReason() == ProxmoxActionException.ProxmoxFailureReason.GUEST_AGENT_NOT_ENABLED
                         || ((ProxmoxActionException)ex).getProxmoxReason() == ProxmoxActionException.ProxmoxFailureReason.PRE_FREEZE_FAILED
                         || ((ProxmoxActionException)ex).getProxmoxReason() == ProxmoxActionException.ProxmoxFailureReason.POST_THAW_FAILED
                         || ((ProxmoxActionException)ex).getProxmoxReason() == ProxmoxActionException.ProxmoxFailureReason.INVALID_THAW_STATUS
                         || ((ProxmoxActionException)ex).getProxmoxReason() == ProxmoxActionException.ProxmoxFailureReason.QUIESCING_THAW_FINALLY
                    )
                );
    }

    private void doExecute(ProxmoxJobTicket ticket, ExecutionState state) throws Exception {

        // Quiescing is used only when the ticket enables it and isVmStatePoweredOn is false; the
        // negation of this flag is also passed as the last argument of the first Snapshot.create
        // call.
        boolean quiesced = ticket.useQuiescing() && !state.isVmStatePoweredOn();
        Long vmId = ProxmoxIdentifierUtil.getVmIdAsLong(ticket.getSourceVm().getIdentifier());
        // The numeric VM id is stored in the state as a string.
        state.setVmId(vmId.toString());

        String nodeId = null;
        // A replication job takes the node from its source host info; any other job uses the
        // ticket's current backup source node.
        if (ticket.getReplicationJob() != null) {
            nodeId = ticket.getReplicationJob().getSourceHostInfo().getNodeId();
        } else {
            nodeId = ticket.getCurrentBackupJobSourceNodeId();
        }

        ProxmoxService service = ticket.getProxmoxSource();

        GetVirtualMachineConfigRequest getVirtualMachineConfigRequest = new GetVirtualMachineConfigRequest(nodeId, vmId);
        GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = service.getVirtualMachineConfig(getVirtualMachineConfigRequest);
        VirtualMachineConfig vmConfig = getVirtualMachineConfigResponse.getVmConfig();
        // With no config the action stops before any snapshot work, with INVALID_ARGUMENT. execute
        // maps that reason through its default branch to error19 and marks it non-critical.
        if (vmConfig == null) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

        // A recovery-point name is generated only when a timestamp format is configured. The same
        // DateTime is saved as the snapshot creation time, so the name and the stored time agree.
        if (ticket.getTimestampFormat() != null) {
            DateTime snapshotCreationTime = DateTime.now();
            state.setCreatedSnapshotTime(snapshotCreationTime);
            state.setRecoveryPoint(StringUtils.generateRecoveryPointName(snapshotCreationTime, ticket.getTimestampFormat()));
        }

        try {
            // A template gets neither disk resolution nor a snapshot, and doExecute then returns
            // normally.
            if (!Vm.isVmTemplate(vmConfig)) {
                if (ticket.getReplicationJob() != null) {
                    // Runs before Snapshot.create and inside the try, so its ActionExceptions pass
                    // through the same quiescing check as snapshot failures.
                    sourceDisksResolveForReplication(ticket, state, getVirtualMachineConfigResponse, service, nodeId);
                }

                Snapshot.create(ticket, state, quiesced, vmConfig, !quiesced);
            }
        } catch (ActionException ex) {
            // Rethrows unless three things all hold: quiescing was used, the ticket ignores
            // quiescing failures, and the reason is a quiescing error. Example: quiesced true,
            // ignore true and GUEST_AGENT_NOT_RUNNING is tolerated. The same case with ignore
            // false is logged at debug level and rethrown.
            if (!quiesced || !ticket.ignoreQuiescingFailure() || !isQuiescingError(ex)) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                        "Failed to create snapshot, final error quiesced: {0}, ticket.ignoreQuiescingFailure(): {1}, isQuiescingError(ex): {2}",
                        quiesced, ticket.ignoreQuiescingFailure(), isQuiescingError(ex));
                throw ex;
            }
            // Quiescing failure is tolerated: report it and retry without quiescing
            switch (ex.getReason()) {
                case OS_QUIESCING_NOT_SUPPORTED:
                case VSS_SERVICE_UNAVAILABLE:
                    ticket.getEvent().create(
                            NotificationService.ID.error26,
                            LocalizedStringHint.of("notification.reason.proxmox.quiescing.invalid.os.configuration")
                    ).post();
                    break;
                // Only a ProxmoxActionException gets a Proxmox-specific hint from
                // getProxmoxErrorReason; for any other exception no warning is posted.
                case NESTED:
                    if (!(ex instanceof ProxmoxActionException)) {
                        break;
                    }
                    ticket.getEvent().create(
                            NotificationService.ID.error26,
                            getProxmoxErrorReason((ProxmoxActionException) ex)
                    ).post();
                    break;
                // Covers OS_QUIESCING_FAILED and any ProxmoxActionException whose generic reason
                // is not NESTED; these post the generic "Other" reason.
                default:
                    ticket.getEvent().create(
                            NotificationService.ID.error26,
                            LocalizedStringHint.of("notification.reason.generic.custom", "Other")
                    ).post();
                    break;
            }
            // For QUIESCING_THAW_FINALLY the warning is posted, no retry is made, and the method
            // returns normally. The retry passes false as the last argument, while the first
            // unquiesced attempt passes true.
            if(!isThawFinallyQuiescingError(ex)) {
                Snapshot.create(ticket, state, false, vmConfig, false);
            }
        }
    }

    /**
     * The casts run inside the try, so a wrong ticket or state type surfaces as a RuntimeException
     * from the last catch. ProxmoxActionException is caught before ActionException so it gets the
     * Proxmox-specific mapping. StoppedActionException is rethrown unchanged with no event.
     */
    @Override
    public void execute(JobTicket jobTicket, com.ralvidex.nbr.controller.state.ExecutionState<?> executionState) throws ActionException {
        try {
            doExecute((ProxmoxJobTicket) jobTicket, (ExecutionState) executionState);
        } catch (ProxmoxActionException ex) {
            setProxmoxFailureEvent(jobTicket, ex);
            throw ex;
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // Chooses the event ID by generic reason. Only the default branch marks the exception
            // non-critical; every other branch leaves criticality as it was.
            switch (ex.getReason()) {
                case OS_QUIESCING_NOT_SUPPORTED:
                    // The same reason gives error139 when quiescing was requested and error19 when
                    // it was not.
                    if (((ProxmoxJobTicket) jobTicket).useQuiescing()) {
                        ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error139, ex));
                    } else {
                        ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error19, ex));
                    }
                    break;
                case VSS_SERVICE_UNAVAILABLE:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error139, ex));
                    break;
                case OS_QUIESCING_FAILED:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error139, ex));
                    break;
                case OS_QUIESCING_CREDENTIALS:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error139, ex,
                            LocalizedStringHint.of("notification.error139.text.credentials")
                    ));
                    break;
                case NOT_SUPPORTED:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error19, ex));
                    break;
                case VM_HAS_ZEROINIT:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error405, ex));
                    break;
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                default:
                    ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error19, ex));
                    ex.setCritical(false);
                    break;
            }
            throw ex;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs both cleanup steps even when the first one fails, and returns the first failure, or
     * null if both succeed. A failure from overlay cleanup, returned or thrown, wins over one from
     * bitmap cleanup. Example: overlay cleanup returns null and bitmap cleanup throws, giving an
     * INTERNAL_ERROR that wraps the thrown error.
     */
    private ActionException doCleanup(ProxmoxJobTicket ticket, ExecutionState state, boolean isSuccess) {
        ActionException failure = null;
        try {
            failure = Snapshot.deleteOverlayFiles(ticket, state);
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Overlay file cleanup failed", t);
            failure = new ActionException(ActionException.FailureReason.INTERNAL_ERROR, t);
        }
        try {
            // isSuccess is true from commit and false from cleanup.
            ActionException bitmapFailure = Snapshot.deleteDirtyBitmaps(ticket, state, isSuccess);
            if (failure == null) {
                failure = bitmapFailure;
            }
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, "Dirty bitmap cleanup failed", t);
            if (failure == null) {
                failure = new ActionException(ActionException.FailureReason.INTERNAL_ERROR, t);
            }
        }
        return failure;
    }

    @Override
    public void commit(JobTicket jobTicket, com.ralvidex.nbr.controller.state.ExecutionState<?> executionState) throws ActionException {
        ExecutionState proxmoxState = (ExecutionState) executionState;
        // commit never throws for cleanup problems; it records them in the state instead.
        ActionException failure = doCleanup((ProxmoxJobTicket) jobTicket, proxmoxState, true);
        if (failure != null) {
            proxmoxState.recordSourceCleanupFailure(failure);
        }
    }

    @Override
    public void cleanup(JobTicket jobTicket, com.ralvidex.nbr.controller.state.ExecutionState<?> executionState) throws ActionException {
        // The returned failure is dropped; only failures thrown inside doCleanup leave a trace,
        // through its error log.
        doCleanup((ProxmoxJobTicket) jobTicket, (ExecutionState) executionState, false);
    }

    /**
     * Attaches an event by Proxmox reason. The guest-agent, script and freeze/thaw reasons get
     * error139 with a hint from getProxmoxErrorReason, which gives the generic "Other" hint for
     * PRE_FREEZE_FAILED, INVALID_THAW_STATUS and QUIESCING_THAW_FINALLY. GENERIC gets error15 with
     * the raw message. The overlay, bitmap and default branches also mark the exception
     * non-critical.
     */
    void setProxmoxFailureEvent(JobTicket jobTicket, ProxmoxActionException ex) {
        switch (ex.getProxmoxReason()) {
            case PRE_FREEZE_FAILED:
            case GUEST_AGENT_NOT_INSTALLED:
            case GUEST_AGENT_NOT_RUNNING:
            case GUEST_AGENT_NOT_ENABLED:
            case QUIESCING_SCRIPT_MISSING:
            case QUIESCING_SCRIPT_PERMISSION_MISSING:
            case QUIESCING_THAW_SCRIPT_MISSING:
            case QUIESCING_THAW_SCRIPT_PERMISSION_MISSING:
            case INVALID_THAW_STATUS:
            case QUIESCING_THAW_FINALLY:
                ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error139, ex, getProxmoxErrorReason(ex)));
                break;
            case GENERIC:
                ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.source(), StringHint.of(ex.getMessage())));
                break;
            case OVERLAY_CREATION_FAILED:
                // The reason variable declared here is reused by the next case, since case labels
                // share one scope. When no transporter details exist, the exception message is
                // used instead.
                Hint reason = transporterDetailsReason(ex);
                ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error194, ex,
                        RoleHint.source(), reason != null ? reason : StringHint.of(ex.getMessage())));
                ex.setCritical(false);
                break;
            case DIRTY_BITMAP_CREATION_FAILED:
                reason = transporterDetailsReason(ex);
                ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error19, ex,
                        reason != null ? new Hint[]{reason} : new Hint[]{}));
                ex.setCritical(false);
                break;
            default:
                ex.setEvent(jobTicket.getEvent().create(NotificationService.ID.error19, ex));
                ex.setCritical(false);
        }
    }

    /**
     * Returns null when the exception carries no transporter details, so callers can fall back to
     * the message. Example: the details "cmd {x}" become "cmd (x)".
     */
    private static LocalizedStringHint transporterDetailsReason(ActionException ex) {
        String details = ActionException.findTransporterDetails(ex);
        if (details == null) {
            return null;
        }
        // Braces are replaced so the details are not treated as message format placeholders
        return LocalizedStringHint.of(TRANSPORTER_DETAILS_REASON_KEY, details.replace('{', '(').replace('}', ')'));
    }

    /**
     * The script and thaw-script variants share one key, and so do their permission variants;
     * every reason not listed gets the generic "Other" reason.
     */
    private LocalizedStringHint getProxmoxErrorReason(ProxmoxActionException ex) {
        LocalizedStringHint hint;
        switch (ex.getProxmoxReason()) {
            case GUEST_AGENT_NOT_INSTALLED:
                hint = LocalizedStringHint.of("notification.reason.proxmox.quiescing.tools.not.installed");
                break;
            case GUEST_AGENT_NOT_RUNNING:
                hint = LocalizedStringHint.of("notification.reason.proxmox.quiescing.tools.not.running");
                break;
            case GUEST_AGENT_NOT_ENABLED:
                hint = LocalizedStringHint.of("notification.reason.proxmox.quiescing.tools.not.enabled");
                break;
            case QUIESCING_SCRIPT_MISSING:
            case QUIESCING_THAW_SCRIPT_MISSING:
                hint = LocalizedStringHint.of("notification.reason.proxmox.quiescing.script.missing");
                break;
            case QUIESCING_SCRIPT_PERMISSION_MISSING:
            case QUIESCING_THAW_SCRIPT_PERMISSION_MISSING:
                hint = LocalizedStringHint.of("notification.reason.proxmox.quiescing.script.permission.missing");
                break;
            default:
                hint = LocalizedStringHint.of("notification.reason.generic.custom", "Other");
                break;
        }
        return hint;
    }

    /**
     * Rebuilds the current disk states of a replication run from the stored disk states. It builds
     * a DiskTicket per stored disk and has Vm.resolveDisks fill them from the live VM config. It
     * then adds one current DiskState per ticket, marking disks removed from the VM as skipped.
     */
    private void sourceDisksResolveForReplication(ProxmoxJobTicket ticket, ExecutionState state, GetVirtualMachineConfigResponse getVirtualMachineConfigResponse, ProxmoxService service, String nodeId) throws ActionException {
        // Clearing first makes the loop below the only source of current disks.
        state.getCurrentDisksState().clear();
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>();

        for (DiskState disk : state.getDisksState().values()) {
            // Tickets are keyed by source disk UUID, so two stored disks sharing that UUID leave
            // only the later one.
            disksTickets.put(disk.getSourceDiskUuid(), new Vm.DiskTicket().
                    setUuid(disk.getUuid()).
                    setBaseFileName(disk.getSourceBase()).
                    setBaseFileUuid(disk.getSourceDiskUuid()).
                    setTargetBaseFileName(disk.getTargetBase()));
        }

        HashMap<String, String> disksMap = new HashMap<>();
        // Each mapped disk maps to itself; only the keys of the vdisk mapping are used.
        for (String disk : ticket.getReplicationJob().getVmMappingInfo().getVdiskMapping().keySet()) {
            disksMap.put(disk, disk);
        }

        Vm.OperationTicket replicateTicket = new Vm.OperationTicket().
                setDisksMap(disksMap).
                setDisksTickets(disksTickets);

        Vm.resolveDisks(replicateTicket, getVirtualMachineConfigResponse, service, nodeId);

        JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
        for (Vm.DiskTicket disk : replicateTicket.getDisksTickets().values()) {
            DiskState active = state.newDisk();
            // A disk with no latest file name after resolution is taken as removed from the VM: it
            // is skipped, its base is discarded, and its base id is read from the stored state by
            // disk UUID.
            if (null == disk.getLatestFileName()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Disk \"{0}\" is removed from VM", disk.getBaseFileName());
                active.setUuid(disk.getUuid())
                        .setShouldSkip(true)
                        .setBaseId(state.getDisksState().get(disk.getUuid()).getBaseId())
                        .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
                state.addCurrentDisk(active);
                continue;
            }
            active.setSourceDiskUuid(disk.getBaseFileUuid())
                    .setUuid(disk.getUuid())
                    .setSourceBase(disk.getBaseFileName())
                    .setSourceCurrent(disk.getLatestFileName())
                    .setTargetBase(disk.getTargetBaseFileName())
                    .setTargetCurrent(UUID.randomUUID().toString())
                    .setCapacity(disk.getCapacity())
                    .setLabel(disk.getLabel());
            active.setDriveLabel(com.ralvidex.nbr.controller.proxmox.utils.StringUtils.getDriveLabel(disk.getLabel()));

            active.setShouldMountNbd(disk.shouldMountNbd());
            active.setSupportCbt(disk.isSupportCbt());
            // A disk already in the stored state keeps its previous dirty bitmap name. A new disk
            // is marked USE only under a tracking mode other than NONE or HYPERVISOR; otherwise
            // its base action is left unset.
            if (state.getDisksState().containsKey(disk.getUuid())) {
                DiskState prev = state.getDisksState().get(disk.getUuid());
                active.setPreviousDirtyBitmapName(prev.getPreviousDirtyBitmapName());
            } else if ((JobConstants.DIFF_TRACKING_MODE.NONE != dtMode) &&
                    (JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode)) {
                active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
            }
            state.addCurrentDisk(active);
        }
    }

}
