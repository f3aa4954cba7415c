/*
 * Restores disk volumes from a tape-held backup onto raw block devices by sending RECOVER transfer
 * requests, and turns transfer failures into notification events. execute casts the generic ticket
 * and state to their AWS types and hands them to doExecute. doExecute checks that at least one
 * disk is not skipped, records the transfer cycle count, then loops: buildRecoverRequest makes a
 * request and transfer sends it, until the state has no disks left or a request holds no disks.
 * When an ActionException other than StoppedActionException escapes, execute attaches an event
 * chosen by failure reason and rethrows the same exception; commit does nothing.
 */
package com.ralvidex.nbr.controller.aws.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryJob;
import com.ralvidex.nbr.controller.aws.execution.DataActionBase;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.state.RecoveryState;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

public class TapeRecoverVolumesAction extends DataActionBase {

    /**
     * The source endpoint is the repository of the ticket's source backup data storage, narrowed
     * to the backup object's identifier and the single savepoint from the ticket. The target is a
     * raw endpoint with block-device flags. This method adds only source and target, so any disk
     * entries in the result come from transferRequest. The cleanup argument is passed straight to
     * transferRequest, and doExecute always passes false.
     */
    private PrimaryProtocol.Request.Builder buildRecoverRequest(AwsJobTicket ticket, RecoveryState state, boolean cleanup) throws ActionException {
        AwsEc2TapeBackupRecoveryJob recover = ticket.getTapeBackupRecoveryJob();
        PrimaryProtocol.Request.Endpoint.Builder source = BackupProtocolUtils.buildRepositoryEndpoint(ticket.getSourceBackupDataStorage())
                .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                        .setId(recover.getSourceBackupObject().getIdentifier())
                        .addPoints(ticket.getSourceSavepoint()))
                .setBandwidthLimit(ticket.getSourceBandwidthLimit());

        // The flags start from the block-device endpoint value, and the SCSI rescan bit is ORed in
        // below when requested.
        int flags = PrimaryProtocolExtender.blockDeviceEndpoint();

        // rescanScsi is used once: only the first request built after it is set carries the rescan
        // bit, because it is cleared right away. Example: with three loop passes in doExecute,
        // only the first request asks for a rescan and the other two use the plain block-device
        // flags.
        if (rescanScsi) {
            flags |= PrimaryProtocolExtender.rescanSCSIFlag();
            // next time default
            rescanScsi = false;
        }

        PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder()
                            .setFlags(flags))
                .setBandwidthLimit(ticket.getTargetBandwidthLimit());

        // The command code comes from Command.RECOVER, so transferRequest builds a recover request
        // rather than some other transfer type.
        return transferRequest(PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, state, cleanup)
                .setSource(source)
                .setTarget(target);
    }

    private void doExecute(AwsJobTicket ticket, RecoveryState state) throws ActionException {
        // This scan stops at the first disk that is not skipped. isEmpty stays true if every disk
        // is skipped or if the map holds no disks at all.
        boolean isEmpty = true;
        for (DiskState volume : state.getCurrentDisksState().values()) {
            if (false == volume.shouldSkip()) {
                isEmpty = false;
                break;
            }
        }
        // A recovery with nothing to restore fails at once with INVALID_ARGUMENT, before any
        // request is built.
        if (isEmpty) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

        // Only counts above 1 are stored in stateInfo. A single-cycle transfer leaves it
        // unchanged.
        int transferCycles = calculateTransferCycles(ticket, state);
        if (transferCycles > 1) {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }
        // Each pass builds a fresh request from the current state. The loop ends when the state
        // reports no disks to process, or when a built request has no disks.
        while (state.hasCurrentDisksToProcess()) {
            PrimaryProtocol.Request.Builder request = buildRecoverRequest(ticket, state, false);
            // if no disks to transfer
            if (request.getDisksCount() == 0) {
                break;
            }
            transfer(ticket, request, state);
        }
        // This runs after a normal loop exit, including the break. It is skipped when transfer or
        // buildRecoverRequest throws.
        state.getStateInfo().finishedDataTransfer();
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            // The casts assume an AwsJobTicket and a RecoveryState. Any other type throws
            // ClassCastException, which neither catch clause handles.
            doExecute((AwsJobTicket) ticket, (RecoveryState) state);
        } catch (StoppedActionException ex) {
            // A stop is rethrown exactly as it was caught, with no event attached.
            throw ex;
        } catch (ActionException ex) {
            // A reason not listed here leaves the exception's event as it was, and the exception
            // is still rethrown below.
            switch (ex.getReason()) {
                // For connection failures, the ID depends on hasDirectConnectTransporter. The role
                // handed to detectTransporterRoleHint is source, or target when the state uses
                // reverse connect.
                case INVALID_ADDRESS :
                case TRANSPORTER_CONNECTION_REFUSED :
                case TRANSPORTER_CONNECTION_TIMEDOUT :
                case TRANSPORTER_CONNECTION :
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex,
                                ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    }
                    else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                                ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    }
                    break;
                // For the proxy host, the role choice is the reverse of the connection cases
                // above: target by default, source when reverse connect is set.
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex,
                                ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    }
                    else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13,  ex,
                                ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    }
                    break;
                // Proxy timeouts and protocol errors always use a fixed target role, with no
                // detection step.
                case TRANSPORTER_PROXY_HOST_TIMEOUT :
                case TRANSPORTER_PROXY_PROTOCOL_ERROR :
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.target()));
                    }
                    else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                    }
                    break;
                // Repository failures all point the event at the source role. Each group of
                // related reasons shares one notification ID.
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID :
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED :
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM :
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
                    break;
                // Corrupted objects or disks produce an event with no role hint.
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED :
                case TRANSPORTER_BACKUP_DISK_CORRUPTED :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING :
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                    break;
                // An I/O error in the repository uses the same ID as the permission and read-only
                // cases.
                case TRANSPORTER_BACKUP_REPOSITORY_IO :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_INTERNAL_ERROR :
                case TRANSPORTER_RESOURCES_ERROR :
                case TRANSPORTER_PROTOCOL_ERROR :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_DATA_TRANSFER_ERROR :
                    // Data transfer errors produce an event with no role hint.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error325, ex));
                    break;
                case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED :
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE :
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error177, ex));
                    break;
                case TRANSPORTER_TARGET_OBJECT_OPEN:
                case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
                case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
                case TRANSPORTER_TARGET_OBJECT_GENERIC :
                    // Any problem opening or finding the target object points the event at the
                    // target role.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error165, ex, RoleHint.target()));
                    break;
                case TAPE_MEDIA_DEVICE_BUSY:
                case TAPE_DRIVE_BUSY:
                    // The tape cases take their role from the exception's own hint, cast to
                    // RoleHint. They pass it both directly and to TapeUtils.buildTapeHint together
                    // with the ticket. Several reasons share error228 and differ only in the
                    // localized reason key added at the end.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex,
                            (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.drive.busy")));
                    break;
                case TAPE_BAD_FORMAT:
                case TAPE_BAD_REPO_ID:
                    // Bad format and bad repository ID carry only the role and tape hints, with no
                    // localized reason.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error224, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint())));
                    break;
                case TAPE_DEVICE_IO_ERROR:
                    // A device I/O error uses its own ID, error252, but adds a reason key just as
                    // the error228 cases do.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error252, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint())
                            , LocalizedStringHint.of("services.tape.reason.device.i.o.error")));
                    break;
                case TAPE_DRIVE_EMPTY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.drive.empty")));
                    break;
                case DEVICE_REQUIRES_CLEANING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.device.requires.cleaning")));
                    break;
                case TAPE_CARTRIDGE_PROTECTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.cartridge.write.protected")));
                    break;
                case TAPE_DEVICE_NOT_OPENED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.device.not.opened.error")));
                    break;
                // This reason reuses the same localized key as the TAPE_IS_FULL case below.
                case NO_DATA_DETECTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.cartridge.full")));
                    break;
                case TAPE_IS_FULL:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()),
                            LocalizedStringHint.of("services.tape.reason.cartridge.full")));
                    break;
            }
            // The same exception object is rethrown, now with an event if its reason matched a
            // case above.
            throw ex;
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {

    }
}
