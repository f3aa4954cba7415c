/*
 * Restores a VM's disks from a tape-backed backup repository into a target VMware VM and turns
 * transport failures into user-facing notification events. execute decides whether this run does
 * any work, then doExecute repeatedly asks buildRequest for a RECOVER request and hands it to the
 * inherited transfer until the recovery state reports no disks left or a request comes back with
 * none. When hot-add is in use, each destination disk is registered with the ticket's watchdog
 * before transfer, and afterwards the code polls the transporter VM. commit and cleanup both run
 * cleanupHotAdd, which detaches those disks again and reports their removal.
 */
package com.ralvidex.nbr.controller.vmware.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Stateless apart from what the ticket and recovery state carry, so the same instance can serve
 * execute, commit and cleanup calls for a job.
 */
public class TapeRecoverDisksAction extends DataActionBase {
    /**
     * Builds one RECOVER request: the source is the repository endpoint holding the backup object
     * and the single savepoint taken from the ticket, and the target is the VMware host and the
     * recovered VM's MOR from the state. The disk list itself comes from the base class's
     * transferRequest.
     */
    private PrimaryProtocol.Request.Builder buildRequest(VmwareJobTicket mTicket, RecoveryState mState) throws ActionException {
        TapeBackupRecoveryJob recover = mTicket.getTapeBackupRecoveryJob();
        PrimaryProtocol.Request.Endpoint.Builder source = BackupProtocolUtils.buildRepositoryEndpoint(mTicket.getSourceBackupDataStorage())
                .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                        .setId(recover.getSourceBackupObject().getIdentifier())
                        .addPoints(mTicket.getSourceSavepoint())
                )
                .setBandwidthLimit(mTicket.getSourceBandwidthLimit());
        // The flag word starts at 0 when isVc() is true and at the skip-vMotion flag otherwise;
        // every later step only ORs bits in.
        int flags = mTicket.getVmwareTarget().isVc() ? 0 : PrimaryProtocolExtender.skipVMotionFlag();
        // Hot-add needs both the ticket and the state to allow it. If the job's transporter mode
        // is HOT_ADD, limit mode is also forced, so the transfer is held to hot-add.
        if (mTicket.utilizeTargetHotAdd() && mState.allowHotAdd()) {
            flags |= PrimaryProtocolExtender.allowHotAddFlag();
            if (JobConstants.TRANSPORTER_MODE.HOT_ADD == recover.getTransporterMode()) {
                flags |= PrimaryProtocolExtender.forceLimitModeFlag();
            }
        }
        else {
            // A job that demands HOT_ADD while hot-add is unavailable cannot proceed. The
            // INVALID_ARGUMENT thrown here is turned into an error87 event by execute.
            if (JobConstants.TRANSPORTER_MODE.HOT_ADD == recover.getTransporterMode()) {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
        }
        // The VDDK version bit is added in every case, derived from the target host info of the
        // recovery job.
        flags |= mTicket.getVmwareTarget().getVddkVersionFlag(recover.getTargetHostInfo());

        // The thumbprint may be null; it is replaced by an empty string on the line that sets it,
        // so the builder always receives a non-null value.
        String thumbprint = mTicket.getVmwareTarget().getThumbprint();
        PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setVmware(PrimaryProtocol.Request.VMwareEndpoint.newBuilder()
                        .setHost(recover.getTargetHostInfo().getHost())
                        .setPort(recover.getTargetHostInfo().getPort())
                        .setUser(recover.getTargetHostInfo().getUsername())
                        .setPassword(recover.getTargetHostInfo().getPassword())
                        .setThumbprint(null != thumbprint ? thumbprint : "")
                        .setVm(mState.getRecoveredVmMor())
                        .setFlags(flags)
                )
                .setBandwidthLimit(mTicket.getTargetBandwidthLimit());

        // The base request is created with the RECOVER command code, then the endpoints built
        // above are attached. The returned builder stays mutable, so doExecute can read its disks
        // and flags before sending.
        return transferRequest(
                          PrimaryProtocolExtender.Command.RECOVER.getCode()
                        , mTicket
                        , mState
                        , false
                )
                .setSource(source)
                .setTarget(target);

    }

    /**
     * Drives the whole transfer for one run and then, for hot-add, waits on the transporter VM. It
     * requires a non-empty disk set.
     */
    private void doExecute(VmwareJobTicket mTicket, RecoveryState mState) throws ActionException {
        // An empty disk map fails at once with EMPTY_DISKS_SET and an "empty" event attached,
        // before any request is built.
        if (mState.getCurrentDisksState().isEmpty()) {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)
                    .setEvent(mTicket.getEvent().create(NotificationService.ID.empty));
        }
        // The cycle count is stored only when more than one cycle is needed. For 1 or 0 the state
        // info keeps whatever it already had.
        int transferCycles = calculateTransferCycles(mTicket, mState);
        if (transferCycles > 1 ) {
            mState.getStateInfo().setDataTransferCycles(transferCycles);
        }
        // Each pass rebuilds the request from the current state, so the disks in it follow
        // whatever the previous transfer left in the state.
        while (mState.hasCurrentDisksToProcess()) {
            PrimaryProtocol.Request.Builder request = buildRequest(mTicket, mState);
            // A request with zero disks ends the loop even while hasCurrentDisksToProcess is still
            // true. Without this break the loop would keep building empty requests.
            if (0 == request.getDisksCount()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of disks, no more disks to precess on current run");
                break;
            }
            // The hot-add bit is read back from the built request's target flags rather than
            // recomputed, so registration matches exactly what is sent.
            if (0 != (request.getTarget().getVmware().getFlags() & PrimaryProtocolExtender.allowHotAddFlag())) {
                // Each destination disk path is reported to the watchdog as a VDISK created under
                // the target transporter VM, before transfer, so it is recorded even if the
                // transfer then fails.
                final String transporterMor = mTicket.getTargetVmwareTransporter().getVmMorId();
                request.getDisksList().stream().forEach(pair ->
                            mTicket.getWatchdog().reportCreation(
                                    new ReportCreationRequest(
                                              Constants.TYPE.VM, transporterMor
                                            , Constants.TYPE.VDISK, pair.getDstPath()
                                            , RoleHint.targetTransporter()
                                    )
                            )
                );
            }
            transfer(mTicket, request, mState);
        }
        // Data transfer is marked finished whether the loop ended normally or through the
        // empty-request break.
        mState.getStateInfo().finishedDataTransfer();
        // Only disks that are not skipped and have a current target path are checked; this filter
        // is the same one cleanupHotAdd uses.
        if (mTicket.utilizeTargetHotAdd() && mState.allowHotAdd()) {
            List<String> disks = mState.getCurrentDisksState().values().stream()
                    .filter(disk -> false == disk.shouldSkip() && null != disk.getTargetCurrent())
                    .map(DiskState::getTargetCurrent)
                    .collect(Collectors.toList());
            if (false == disks.isEmpty()) {
                VmwareService target = null;
                try {
                    VmwareTransporterHostInfo transporter = mTicket.getTargetVmwareTransporter();
                    target = new VmwareService(transporter.getHostInfo());
                    // Polls while Vm.testHotAdd returns true. Trace: attempt 0 tests at once;
                    // attempts 1 to 5 each sleep 10 s and test again; attempt 6 sleeps once more
                    // and breaks. That is at most six tests and about 60 s of waiting.
                    int attempt = 0;
                    do {
                        if (attempt > 0) {
                            try {
                                // An interrupt only cuts this single sleep short. The loop carries
                                // on with the next attempt.
                                Thread.sleep(10_000);
                            }
                            catch (InterruptedException e) {
                                // ignore interrupted
                            }
                        }
                        // The post-increment makes the check see the old value, so the sixth retry
                        // never reaches testHotAdd.
                        if      (attempt++ >= 6) break;
                    } while (Vm.testHotAdd(transporter.getVmMorId(), disks, target));
                }
                catch (ActionException e) {
                    // ignore throws
                }
                finally {
                    // The service is closed even when its construction or a test throws. An
                    // ActionException from either is swallowed, so this wait never fails the
                    // action.
                    if (null != target) target.close();
                }
            }
        }
    }

    /**
     * Entry point. It adds a notification event to any ActionException by its reason, then
     * rethrows the same exception.
     */
    public void execute(JobTicket pTicket, ExecutionState<?> pState) throws ActionException {
        try {
            // With more than one recovery point, the first run does nothing and returns without
            // error. Only later runs, or single-point jobs, transfer data.
            if (   false == pTicket.isSingleRecoveryPoint()
                && pState.isFirstRun()
            ) return;
            doExecute((VmwareJobTicket) pTicket, (RecoveryState) pState);
        }
        catch (VmwareActionException ex) {
            // Only timeout and connection reasons get an error15 event for the target side. Any
            // other VMware reason is rethrown with no event added.
            switch (ex.getVmwareReason()) {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.target()));
                    break;
                default:
                    break;
            }
            throw ex;
        }
        catch (ActionException ex) {
            // Every case attaches exactly one event and breaks. Unlisted reasons fall to default
            // and are rethrown without an event.
            switch (ex.getReason()) {
                case INVALID_ARGUMENT:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.target()));
                    break;
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // The event ID depends on whether the transporter connects directly (novpn2)
                    // or not (error13). The side passed to detectTransporterRoleHint is target
                    // when the state reverse-connects and source otherwise.
                    if (pTicket.hasDirectConnectTransporter()) {
                        ex.setEvent(pTicket.getEvent().create(NotificationService.ID.novpn2, ex, pTicket.detectTransporterRoleHint(pState.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    }
                    else {
                        ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error13, ex, pTicket.detectTransporterRoleHint(pState.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    }
                    break;
                // The proxy-host case mirrors the one above but with the sides swapped: source
                // when reverse-connecting and target otherwise.
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                    if (pTicket.hasDirectConnectTransporter()) {
                        ex.setEvent(pTicket.getEvent().create(NotificationService.ID.novpn2, ex, pTicket.detectTransporterRoleHint(pState.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    }
                    else {
                        ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error13, ex, pTicket.detectTransporterRoleHint(pState.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    }
                    break;
                case TRANSPORTER_SOURCE_OBJECT_IS_FULL:
                case TRANSPORTER_TARGET_OBJECT_IS_FULL:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error28, ex));
                    break;
                // The four target-host failures share error11, with a hint that the failing link
                // is transporter to host.
                case TRANSPORTER_TARGET_HOST_CONNECTION:
                case TRANSPORTER_TARGET_HOST_AUTHENTICATION:
                case TRANSPORTER_TARGET_HOST_TIMEOUT:
                case TRANSPORTER_TARGET_HOST_LOST:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error11, ex, RoleHint.target(), ConnectionHint.transporterToHost()));
                    break;
                case TRANSPORTER_TARGET_HOST_NOT_FOUND:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error81, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error82, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_TARGET_NOT_LICENSED:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error91, ex, RoleHint.target()));
                    break;
                // Proxy timeouts and protocol errors use the same novpn2/error13 choice but always
                // blame the target, with no transporter role detection.
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                    if (pTicket.hasDirectConnectTransporter()) {
                        ex.setEvent(pTicket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.target()));
                    }
                    else {
                        ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                    }
                    break;
                // Repository failures all point at the source side, since the backup repository is
                // the source endpoint of this request.
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error71, ex));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_DATA_TRANSFER_ERROR:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error324, ex));
                    break;
                // Disk-library errors still get an event but are made non-critical.
                case TRANSPORTER_DISKLIB_ERROR:
                case TRANSPORTER_PROXY_DISKLIB_ERROR:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error113, ex, RoleHint.target()));
                    ex.setCritical(false);
                    break;
                case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error130, ex, RoleHint.target()));
                    break;
                // For a ticket in HOT_ADD transporter mode, a target object failure is reported
                // like the invalid-argument case (error87) and forced critical. In other modes it
                // gets the plain error17 event and keeps its criticality.
                case TRANSPORTER_TARGET_OBJECT_GENERIC:
                case TRANSPORTER_TARGET_OBJECT_OPEN:
                    if (((VmwareJobTicket) pTicket).getTransporterMode() == JobConstants.TRANSPORTER_MODE.HOT_ADD) {
                        ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.target()));
                        ex.setCritical(true);
                    }
                    else {
                        ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error17, ex));
                    }
                    break;
                case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error17, ex));
                    break;
                // Tape failures take their side from the exception's own hint, cast to RoleHint.
                // That same hint feeds TapeUtils.buildTapeHint, and most cases also add a
                // localized reason string.
                case TAPE_MEDIA_DEVICE_BUSY:
                case TAPE_DRIVE_BUSY:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(pTicket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.drive.busy")));
                    break;
                case TAPE_BAD_FORMAT:
                case TAPE_BAD_REPO_ID:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error224, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(pTicket, (RoleHint) ex.getHint())));
                    break;
                case TAPE_DEVICE_IO_ERROR:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error252, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(pTicket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.device.i.o.error")));
                    break;
                case TAPE_DRIVE_EMPTY:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(pTicket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.drive.empty")));
                    break;
                case DEVICE_REQUIRES_CLEANING:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(pTicket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.device.requires.cleaning")));
                    break;
                case TAPE_CARTRIDGE_PROTECTED:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(pTicket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.cartridge.write.protected")));
                    break;
                case TAPE_DEVICE_NOT_OPENED:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(pTicket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.device.not.opened.error")));
                    break;
                // NO_DATA_DETECTED is reported with the same cartridge-full reason string as
                // TAPE_IS_FULL.
                case NO_DATA_DETECTED:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(pTicket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.cartridge.full")));
                    break;
                case TAPE_IS_FULL:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(pTicket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.cartridge.full")));
                    break;
                default:
                    break;
            }
            // The same exception object, now carrying its event, is rethrown so the caller still
            // sees the original reason.
            throw ex;
        }
    }

    /**
     * Detaches hot-added target disks from the transporter VM using the same disk filter as
     * doExecute. A removal is reported to the watchdog only for disks of a call that returned
     * true.
     */
    private void cleanupHotAdd(VmwareJobTicket mTicket, RecoveryState mState) {
        if (mTicket.utilizeTargetHotAdd() && mState.allowHotAdd()) {
            List<String> disks = mState.getCurrentDisksState().values().stream()
                    .filter(disk -> false == disk.shouldSkip() && null != disk.getTargetCurrent())
                    .map(DiskState::getTargetCurrent)
                    .collect(Collectors.toList());
            if (false == disks.isEmpty()) {
                VmwareService service = null;
                try {
                    VmwareTransporterHostInfo transporter = mTicket.getTargetVmwareTransporter();
                    service = new VmwareService(transporter.getHostInfo());
                    // When Vm.cleanupHotAdd returns false, nothing is reported, so the watchdog
                    // keeps the creation records made during doExecute.
                    if (Vm.cleanupHotAdd(transporter.getVmMorId(), disks, service)) {
                        disks.stream().forEach(disk ->
                                mTicket.getWatchdog().reportRemoval(
                                        new ReportRemovalRequest(
                                                  Constants.TYPE.VM, transporter.getVmMorId()
                                                , Constants.TYPE.VDISK, disk
                                        )
                                )
                        );
                    }
                }
                catch (ActionException e) {
                    // ignore throws
                }
                finally {
                    if (null != service) service.close();
                }
            }
        }
    }

    /**
     * On success the hot-added disks are released the same way as on cleanup.
     */
    @Override
    public void commit(JobTicket pTicket, ExecutionState<?> pState) throws ActionException {
        cleanupHotAdd((VmwareJobTicket) pTicket, (RecoveryState) pState);
    }

    /**
     * Runs the same detach as commit, so disks are released whichever path ends the job.
     */
    public void cleanup(JobTicket pTicket, ExecutionState<?> pState) throws ActionException {
        cleanupHotAdd((VmwareJobTicket) pTicket, (RecoveryState) pState);
    }
}
