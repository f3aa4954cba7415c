package com.ralvidex.nbr.controller.nutanix.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.TapeBackupRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

/**
 * Moves recovery-point data from a tape backup location onto the raw block devices of the target
 * transporter. A multi-point job runs it once per recovery point after the first run.
 */
public class TapeRecoverDisksAction extends DataActionBase {

    private PrimaryProtocol.Request.Builder buildRequest(NutanixJobTicket ticket, RecoveryState state) throws ActionException {
        TapeBackupRecoveryJob recover = ticket.getTapeBackupRecoveryJob();

        return this.transferRequest(PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, state, false)
            .setSource(BackupProtocolUtils.buildRepositoryEndpoint(ticket.getSourceBackupDataStorage())
                .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                    .setId(recover.getSourceBackupObject().getIdentifier())
                    .addPoints(ticket.getSourceSavepoint()))
                .setBandwidthLimit(ticket.getSourceBandwidthLimit()))
            .setTarget(PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder()
                    .setFlags(
                        PrimaryProtocolExtender.blockDeviceEndpoint()
                        | PrimaryProtocolExtender.rescanSCSIFlag()
                    )
                )
                .setBandwidthLimit(ticket.getTargetBandwidthLimit()));
    }

    /**
     * Fails at once on an empty disk set; otherwise sends the pending disks until none is left or
     * a request comes out empty.
     */
    private void doExecute(NutanixJobTicket ticket, RecoveryState state) throws ActionException {
        if (state.getCurrentDisksState().isEmpty()) {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)
                .setEvent(ticket.getEvent().create(NotificationService.ID.empty));
        }

        int cycles = calculateTransferCycles(ticket, state);
        if (cycles > 1) {
            state.getStateInfo().setDataTransferCycles(cycles);
        }

        while (state.hasCurrentDisksToProcess()) {
            PrimaryProtocol.Request.Builder request = buildRequest(ticket, state);
            if (0 == request.getDisksCount()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of disks, no more disks to precess on current run");
                break;
            }
            transfer(ticket, request, state);
        }
        state.getStateInfo().finishedDataTransfer();
    }

    /**
     * Attaches the notification event that matches the failure and rethrows the same exception.
     */
    @Override
    public void execute(JobTicket pTicket, ExecutionState<?> pState) throws ActionException {
        try {
            doExecute((NutanixJobTicket) pTicket, (RecoveryState) pState);
        }
        catch (NutanixActionException ex) {
            switch (ex.getNutanixReason()) {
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
            switch (ex.getReason()) {
                case INVALID_ARGUMENT:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.target()));
                    break;
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    if (pTicket.hasDirectConnectTransporter()) {
                        ex.setEvent(pTicket.getEvent().create(NotificationService.ID.novpn2, ex, pTicket.detectTransporterRoleHint(pState.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    }
                    else {
                        ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error13, ex, pTicket.detectTransporterRoleHint(pState.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    }
                    break;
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
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                    if (pTicket.hasDirectConnectTransporter()) {
                        ex.setEvent(pTicket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.target()));
                    }
                    else {
                        ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                    }
                    break;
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
                case TRANSPORTER_DISKLIB_ERROR:
                case TRANSPORTER_PROXY_DISKLIB_ERROR:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error113, ex, RoleHint.target()));
                    ex.setCritical(false);
                    break;
                case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error130, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_TARGET_OBJECT_GENERIC:
                case TRANSPORTER_TARGET_OBJECT_OPEN:
                    if (((NutanixJobTicket) pTicket).getTransporterMode() == JobConstants.TRANSPORTER_MODE.HOT_ADD) {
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
                case NO_DATA_DETECTED:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(pTicket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.cartridge.full")));
                    break;
                case TAPE_IS_FULL:
                    ex.setEvent(pTicket.getEvent().create(NotificationService.ID.error228, ex, (RoleHint) ex.getHint(), TapeUtils.buildTapeHint(pTicket, (RoleHint) ex.getHint()), LocalizedStringHint.of("services.tape.reason.cartridge.full")));
                    break;
                default:
                    break;
            }
            throw ex;
        }
    }
}
