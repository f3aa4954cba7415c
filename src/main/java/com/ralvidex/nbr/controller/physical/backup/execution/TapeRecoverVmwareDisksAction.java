/*
 * Restores a physical machine's disks from a tape-stored backup into a VMware virtual machine, and
 * turns any failure into a user-facing notification. execute is the entry point: it calls
 * doExecute, then catches any ActionException, attaches an event chosen by the failure reason and
 * rethrows it. doExecute loops, asking buildRequest for a RECOVER request and passing it to
 * transfer, until the state has no disks left. It also reports hot-added disks to the watchdog and
 * afterwards waits for the transporter to release them. The inherited hasEncryptedSource flag is
 * set in doExecute before any request is built, and buildRequest reads it.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.execution.VmwareActionException;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.RecoveryToVmwareState;
import com.ralvidex.nbr.controller.physical.utils.VmwareService;
import com.ralvidex.nbr.controller.physical.utils.VmwareVm;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

import java.util.List;
import java.util.stream.Collectors;

public class TapeRecoverVmwareDisksAction extends DataActionBase {

    /**
     * Builds one transfer request: the source is the backup repository (backup id plus the single
     * source savepoint), and the target is the VMware endpoint that holds the recovered VM.
     * transferRequest picks which disks go into this request, so each call to it may cover a
     * different batch.
     */
    private PrimaryProtocol.Request.Builder buildRequest(PhysicalJobTicket ticket, RecoveryToVmwareState state)
            throws ActionException {
        final PhysicalToVmwareTapeBackupRecoveryJob recover = ticket.getPhysicalToVmwareTapeBackupRecoveryJob();

        final PrimaryProtocol.Request.BackupInfo.Builder backupBuilder = PrimaryProtocol.Request.BackupInfo.newBuilder()
                .setId(recover.getSourceBackupObject().getIdentifier())
                .addPoints(ticket.getSourceSavepoint());

        final PrimaryProtocol.Request.Endpoint.Builder source =
                BackupProtocolUtils.buildRepositoryEndpoint(ticket.getSourceBackupDataStorage())
                        .setBackup(backupBuilder)
                        .setBandwidthLimit(ticket.getSourceBandwidthLimit());

        // Flags example: a standalone host with hot-add usable and transport mode HOT_ADD gives
        // skipVMotion | allowHotAdd | forceLimitMode, ORed with the VDDK version flag. A vCenter
        // target starts from 0 instead, so skipVMotion is left out.
        int flags = ticket.getVmwareTarget().isVc() ? 0 : PrimaryProtocolExtender.skipVMotionFlag();
        // Hot-add needs both the ticket and the state to allow it. If they don't but the job asks
        // for HOT_ADD transport, the request is refused with INVALID_ARGUMENT, which execute
        // reports as error87 against the target.
        if (ticket.utilizeTargetHotAdd() && state.allowHotAdd()) {
            flags |= PrimaryProtocolExtender.allowHotAddFlag();
            if (JobConstants.TRANSPORT_MODE.HOT_ADD == recover.getTransportMode()) {
                flags |= PrimaryProtocolExtender.forceLimitModeFlag();
            }
        } else if (JobConstants.TRANSPORT_MODE.HOT_ADD == recover.getTransportMode()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }
        flags |= ticket.getVmwareTarget().getVddkVersionFlag(recover.getTargetHostInfo());

        // Without a host thumbprint no request is built: a CONNECTION failure is thrown, with the
        // target host as its hint.
        final String thumbprint = ticket.getVmwareTarget().getThumbprint();
        if (null == thumbprint) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.CONNECTION)
                    .setHint(recover.getTargetHostInfo().getHost());
        }

        final PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setVmware(PrimaryProtocol.Request.VMwareEndpoint.newBuilder()
                        .setHost(recover.getTargetHostInfo().getHost())
                        .setPort(recover.getTargetHostInfo().getPort())
                        .setUser(recover.getTargetHostInfo().getUsername())
                        .setPassword(recover.getTargetHostInfo().getPassword())
                        .setThumbprint(null != thumbprint ? thumbprint : "")
                        .setVm(state.getRecoveredVmMor())
                        .setFlags(flags))
                .setBandwidthLimit(ticket.getTargetBandwidthLimit());

        final PrimaryProtocol.Request.Builder request = transferRequest(
                PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, state, false);

        // Cipher parameters are added only after transferRequest has built the request, because
        // they are written into the request, the target and the source backup info.
        if (hasEncryptedSource) {
            setupRecoveryCipherParams(ticket, state, target, request, source.getBackup());
        }

        return request
                .setSource(source)
                .setTarget(target);
    }

    /**
     * Runs the whole data transfer for the current run, then, when hot-add was used, waits for the
     * transporter VM to release the disks.
     */
    private void doExecute(PhysicalJobTicket ticket, RecoveryToVmwareState state) throws ActionException {

        // An empty disk map fails at once. The event is set here, and execute's switch has no case
        // for EMPTY_DISKS_SET, so this event is the one that is kept.
        if (state.getCurrentDisksState().isEmpty()) {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)
                    .setEvent(ticket.getEvent().create(NotificationService.ID.empty, new Hint[0]));
        }

        // Encrypted backups force reverse connect on the state, and they mark the source as
        // encrypted so that each buildRequest adds the cipher parameters.
        if (ticket.useBackupEncryption()) {
            hasEncryptedSource = true;
            state.setReverseConnect(true); // make sure reverse connect is true
        }

        // The cycle count is stored in the state info only when more than one cycle is needed; a
        // single cycle leaves the stored value untouched.
        final int transferCycles = calculateTransferCycles(ticket, state);
        if (transferCycles > 1) {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }

        // Each pass builds and sends one batch. The loop relies on transfer updating the state so
        // that hasCurrentDisksToProcess eventually turns false.
        while (state.hasCurrentDisksToProcess()) {
            final PrimaryProtocol.Request.Builder request = buildRequest(ticket, state);

            // A request with no disks ends the loop here, even if the state still reports disks to
            // process, so no empty transfer is sent.
            if (request.getDisksCount() == 0) {
                PluginInfoService.getService()
                        .debug(PluginInfoService.Component.GENERAL, "Empty set of disks, no more disks to precess on current run");
                break;
            }

            // When the allow-hot-add flag made it into this request, each destination disk path is
            // reported to the watchdog as a virtual disk created under the transporter VM, with
            // the target transporter as its role.
            if (0 != (request.getTarget().getVmware().getFlags() & PrimaryProtocolExtender.allowHotAddFlag())) {
                final String transporterMor = ((VmwareTransporterHostInfo)ticket.getTargetTransporter().getInfo()).getVmMorId();
                request.getDisksList().stream()
                        .forEach(pair -> ticket.getWatchdog()
                                .reportCreation(new ReportCreationRequest(
                                        Constants.TYPE.VM, transporterMor,
                                        Constants.TYPE.VDISK, pair.getDstPath(),
                                        RoleHint.targetTransporter())));
            }

            transfer(ticket, request, state);
        }

        // Data transfer is marked finished before the hot-add cleanup wait, so that wait does not
        // count as transfer time.
        state.getStateInfo().finishedDataTransfer();

        // Collects the target disks that were not skipped and have a current target path; these
        // are the disks that may still be attached to the transporter VM.
        if(ticket.utilizeTargetHotAdd() && state.allowHotAdd()) {
            final List<String> disks = state.getCurrentDisksState().values().stream()
                    .filter(disk -> false == disk.shouldSkip() && null != disk.getTargetCurrent())
                    .map(DiskState::getTargetCurrent)
                    .collect(Collectors.toList());
            if (false == disks.isEmpty()) {
                VmwareService target = null;
                // Polls the transporter's host through a separate VmwareService connection. The
                // finally block closes that connection whenever it was opened, even if the wait
                // fails.
                try {
                    final VmwareTransporterHostInfo transporter = (VmwareTransporterHostInfo)ticket.getTargetTransporter().getInfo();
                    target = new VmwareService(transporter.getHostInfo());
                    // Trace of the loop: the first pass does not sleep; the condition then checks
                    // 0 < 6, sets attempt to 1 and tests hot-add. testHotAdd runs at most six
                    // times, for attempt values 0 through 5. A 10-second sleep comes before every
                    // pass after the first, so the wait lasts about 60 seconds at most. An
                    // interrupted sleep just ends that wait early and the loop goes on.
                    int attempt = 0;
                    // retry while the transporter still has the disks hot-added
                    do {
                        if (attempt > 0) {
                            try {
                                Thread.sleep(10 * 1000);
                            } catch (InterruptedException ignored){}
                        }
                    } while (attempt++ < 6 && VmwareVm.testHotAdd(transporter.getVmMorId(), disks, target));
                } catch (ActionException ignored){
                } finally {
                    if (null != target) {
                        target.close();
                    }
                }
            }
        }
    }

    /**
     * Only runs the transfer when the ticket has a single recovery point or this is not the first
     * run; otherwise the action does nothing.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            if (ticket.isSingleRecoveryPoint() || !state.isFirstRun()) {
                doExecute((PhysicalJobTicket) ticket, (RecoveryToVmwareState) state);
            }
        } catch (ActionException ex) {
            // Maps the failure reason to a notification ID and hints, and attaches the result as
            // the exception's event. Reasons without a case keep whatever event they already
            // carry. The exception is rethrown in every case.
            switch (ex.getReason()) {
                case INVALID_ARGUMENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex,
                            RoleHint.target()));
                    break;
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // Connection failures blame the target-side transporter when the state uses
                    // reverse connect, and the source-side one otherwise;
                    // detectTransporterRoleHint refines that role from the exception.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    }
                    break;
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                    // For proxy-host connection failures the roles are swapped compared with the
                    // case above: reverse connect points at the source. A direct-connect
                    // transporter gets the novpn2 message instead of error13.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    }
                    break;
                case TRANSPORTER_TARGET_OBJECT_IS_FULL:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
                    break;
                case TRANSPORTER_TARGET_HOST_CONNECTION:
                case TRANSPORTER_TARGET_HOST_AUTHENTICATION:
                case TRANSPORTER_TARGET_HOST_TIMEOUT:
                case TRANSPORTER_TARGET_HOST_LOST:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error11, ex,
                            RoleHint.target(), ConnectionHint.transporterToHost()));
                    break;
                case TRANSPORTER_TARGET_HOST_NOT_FOUND:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error81, ex,
                            RoleHint.target()));
                    break;
                case TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error82, ex,
                            RoleHint.target()));
                    break;
                case TRANSPORTER_TARGET_NOT_LICENSED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error91, ex,
                            RoleHint.target()));
                    break;
                // Proxy timeouts and protocol errors always name the target role; only the message
                // ID depends on whether the transporter connects directly.
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.target()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                    }
                    break;
                // Repository-side failures all name the source role, because the backup repository
                // is the source endpoint built in buildRequest.
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_DATA_TRANSFER_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
                    break;
                // Disk-library errors are the only case here that marks the exception as not
                // critical; every other case leaves its criticality as it was.
                case TRANSPORTER_DISKLIB_ERROR:
                case TRANSPORTER_PROXY_DISKLIB_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error113, ex, RoleHint.target()));
                    ex.setCritical(false);
                    break;
                case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error130, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_TARGET_OBJECT_GENERIC:
                case TRANSPORTER_TARGET_OBJECT_OPEN:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;
                case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;
                // Tape cases cast the exception's hint to RoleHint, so any tape-related
                // ActionException must carry a RoleHint hint, or a ClassCastException replaces it.
                // The same role builds the tape hint.
                case TAPE_MEDIA_DEVICE_BUSY:
                case TAPE_DRIVE_BUSY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            (RoleHint)ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.drive.busy")));
                    break;
                case TAPE_BAD_FORMAT:
                case TAPE_BAD_REPO_ID:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error224, ex,
                            (RoleHint)ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint())));
                    break;
                // All four device-level faults share error252 and a single device I/O reason
                // string.
                case TAPE_DEVICE_HARDWARE_ERROR:
                case TAPE_MEDIUM_ERROR:
                case TAPE_DEVICE_INTERFACE_ERROR:
                case TAPE_DEVICE_IO_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error252, ex,
                            (RoleHint)ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.device.i.o.error")));
                    break;
                // error228 is shared by several tape states; only the localized reason string
                // tells them apart.
                case TAPE_DRIVE_EMPTY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            (RoleHint)ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.drive.empty")));
                    break;
                case DEVICE_REQUIRES_CLEANING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            (RoleHint)ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.device.requires.cleaning")));
                    break;
                case TAPE_CARTRIDGE_PROTECTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            (RoleHint)ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.cartridge.write.protected")));
                    break;
                case TAPE_DEVICE_NOT_OPENED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            (RoleHint)ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.device.not.opened.error")));
                    break;
                // NO_DATA_DETECTED is reported with the same cartridge-full reason string as
                // TAPE_IS_FULL below.
                case NO_DATA_DETECTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            (RoleHint)ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.cartridge.full")));
                    break;
                case TAPE_IS_FULL:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            (RoleHint)ex.getHint(),
                            TapeUtils.buildTapeHint(ticket, (RoleHint)ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.cartridge.full")));
                    break;
            }
            // The rethrow lets the caller see the original reason, now carrying the event chosen
            // above.
            throw ex;
        }
    }
}
