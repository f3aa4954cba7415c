package com.ralvidex.nbr.controller.hyperv.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.TapeBackupRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.hyperv.execution.DataActionBase;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.state.RecoveryState;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

/**
 * Tape recovery action for Hyper-V backup jobs: streams the selected disks of one recovery point
 * from the tape backup location to a raw device endpoint on the target, looping until the state
 * reports no disks left. A multi-point job runs it once per recovery point after the first run.
 */
public class TapeRecoverDisksAction extends DataActionBase implements IAction {

    private PrimaryProtocol.Request.Builder buildRequest(HypervJobTicket ticket, RecoveryState state) throws ActionException {

        final TapeBackupRecoveryJob recover = ticket.getTapeBackupRecoveryJob();

        // The request is built fresh for every pass of the transfer loop, so the disk list it
        // carries reflects whatever the state still holds as unprocessed at that moment.
        return transferRequest(PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, state, false)
                .setSource(
                        BackupProtocolUtils.buildRepositoryEndpoint(ticket.getSourceBackupDataStorage())
                                .setBackup(
                                        PrimaryProtocol.Request.BackupInfo.newBuilder()
                                                .setId(recover.getSourceBackupObject().getIdentifier())
                                                .addPoints(ticket.getSourceSavepoint())
                                )
                                .setBandwidthLimit(ticket.getSourceBandwidthLimit())
                                )
                .setTarget(
                        PrimaryProtocol.Request.Endpoint.newBuilder()
                                .setRaw(
                                        PrimaryProtocol.Request.RawEndpoint.newBuilder()
                                                .setFlags(state.isTargetTransporterHotadd()
                                                        ? PrimaryProtocolExtender.blockDeviceEndpoint()
                                                                : PrimaryProtocolExtender.hypervDeviceEndpoint()
                                                                )
                                                )
                                .setBandwidthLimit(ticket.getTargetBandwidthLimit())
                                );
    }

    /**
     * Fails before any transfer when no current disks exist, so an empty selection surfaces as
     * EMPTY_DISKS_SET rather than as a silent success.
     */
    private void doExecute(HypervJobTicket ticket, RecoveryState state) throws ActionException {

        if (state.getCurrentDisksState().isEmpty()) {
            throw new ActionException(
                    ActionException.FailureReason.EMPTY_DISKS_SET)
                    .setEvent(ticket.getEvent().create(ID.empty));
        }

        int transferCycles = calculateTransferCycles(ticket, state);

        // The cycle count is recorded only when more than one cycle is needed; a single-cycle run
        // leaves the state info untouched.
        if (transferCycles > 1) {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }

        // Each pass sends the disks still pending; transfer is expected to advance the state so
        // the loop can end.
        while (state.hasCurrentDisksToProcess()) {

            PrimaryProtocol.Request.Builder request = buildRequest(ticket, state);

            // Guards against looping forever when the state still claims work but the built
            // request carries no disks.
            if (request.getDisksCount() == 0) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                        "Empty set of disks, no more disks to precess on current run"
                );

                break;
            }

            transfer(ticket, request, state);
        }

        // Reached on both the normal loop exit and the empty-request break, but never when an
        // exception escapes the loop.
        state.getStateInfo().finishedDataTransfer();
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            // Casts assume this action only runs with Hyper-V tickets and recovery state; any
            // other type fails with ClassCastException, which the catch below does not handle.
            doExecute((HypervJobTicket) ticket, (RecoveryState) state);
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                case INVALID_ARGUMENT:
                    ex.setEvent(ticket.getEvent().create(ID.error87, ex, RoleHint.target()));
                    break;

                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(ID.novpn2, ex,
                                ticket.detectTransporterRoleHint((state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source()), ex)
                                ));
                    } else {
                        ex.setEvent(ticket.getEvent().create(ID.error13, ex,
                                ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)
                                ));
                    }
                    break;

                case TRANSPORTER_PROXY_HOST_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        // Proxy host failures use the opposite side from the plain connection
                        // cases: source under reverse connect, target otherwise.
                        ex.setEvent(ticket.getEvent().create(ID.novpn2, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    } else {
                        ex.setEvent(ticket.getEvent().create(ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    }
                    break;

                case TRANSPORTER_SOURCE_OBJECT_IS_FULL:
                case TRANSPORTER_TARGET_OBJECT_IS_FULL:
                    ex.setEvent(ticket.getEvent().create(ID.error28, ex));
                    break;

                case TRANSPORTER_TARGET_HOST_CONNECTION:
                case TRANSPORTER_TARGET_HOST_AUTHENTICATION:
                case TRANSPORTER_TARGET_HOST_TIMEOUT:
                case TRANSPORTER_TARGET_HOST_LOST:
                    ex.setEvent(ticket.getEvent().create(ID.error11, ex, RoleHint.target(), ConnectionHint.transporterToHost()));
                    break;

                case TRANSPORTER_TARGET_HOST_NOT_FOUND:
                    ex.setEvent(ticket.getEvent().create(ID.error81, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND:
                    ex.setEvent(ticket.getEvent().create(ID.error82, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_TARGET_NOT_LICENSED:
                    ex.setEvent(ticket.getEvent().create(ID.error91, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(ID.novpn2, ex, RoleHint.target()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(ID.error13, ex, RoleHint.target()));
                    }
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(ID.error52, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error99, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error100, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(ID.error5, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(ID.error6, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(ID.error85, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(ID.error8, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(ID.error98, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(ID.error72, ex));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(ID.error4, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(ID.error71, ex));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(ticket.getEvent().create(ID.error6, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(ID.error16, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_DATA_TRANSFER_ERROR:
                    ex.setEvent(ticket.getEvent().create(ID.error324, ex));
                    break;

                case TRANSPORTER_DISKLIB_ERROR:
                case TRANSPORTER_PROXY_DISKLIB_ERROR:
                    ex.setEvent(ticket.getEvent().create(ID.error113, ex, RoleHint.target()));
                    // Disk library errors are the only reasons here marked non-critical.
                    ex.setCritical(false);
                    break;

                case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
                    ex.setEvent(ticket.getEvent().create(ID.error130, ex, RoleHint.target()));
                    break;

                case TRANSPORTER_TARGET_OBJECT_GENERIC:
                case TRANSPORTER_TARGET_OBJECT_OPEN:
                case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(ID.error17, ex));
                    break;
                case TAPE_MEDIA_DEVICE_BUSY:
                case TAPE_DRIVE_BUSY:
                    ex.setEvent(ticket.getEvent().create(ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.drive.busy")));
                    break;
                case TAPE_BAD_FORMAT:
                case TAPE_BAD_REPO_ID:
                    ex.setEvent(ticket.getEvent().create(ID.error224, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint())));
                    break;
                case TAPE_DEVICE_IO_ERROR:
                    ex.setEvent(ticket.getEvent().create(ID.error252, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.device.i.o.error")));
                    break;
                case TAPE_DRIVE_EMPTY:
                    ex.setEvent(ticket.getEvent().create(ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.drive.empty")));
                    break;
                case DEVICE_REQUIRES_CLEANING:
                    ex.setEvent(ticket.getEvent().create(ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.device.requires.cleaning")));
                    break;
                case TAPE_CARTRIDGE_PROTECTED:
                    ex.setEvent(ticket.getEvent().create(ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.cartridge.write.protected")));
                    break;
                case TAPE_DEVICE_NOT_OPENED:
                    ex.setEvent(ticket.getEvent().create(ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.device.not.opened.error")));
                    break;
                case NO_DATA_DETECTED:
                case TAPE_IS_FULL:
                    ex.setEvent(ticket.getEvent().create(ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(ticket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.cartridge.full")));
                    break;

                // Unlisted reasons are rethrown with whatever event, if any, they already carry.
                default:
                    break;
            }

            throw ex;
        }
    }
}
