package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BareMetalRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.BmrState;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.Objects;

/**
 * Data step of a bare metal recovery: copies each planned disk from the backup in the source
 * repository onto the machine's block device, in batches of at most the job's disks to process.
 */
public class RecoverDisksAction extends DataActionBase {

    private PrimaryProtocol.Request.Builder buildRequest(PhysicalJobTicket ticket, BmrState state)
        throws ActionException {
        BareMetalRecoveryJob recover = ticket.getBmrJob();
        PrimaryProtocol.Request.Endpoint.Builder source = PrimaryProtocol.Request.Endpoint.newBuilder()
            .setRepository(BackupProtocolUtils.buildRepository(recover.getSourceBackupRepository()))
            .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                .setId(recover.getSourceBackupObject().getIdentifier())
                .addPoints(recover.getSourceSavepointIdentifier()))
            .setBandwidthLimit(ticket.getSourceBandwidthLimit());
        PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
            .setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder()
                .setFlags(PrimaryProtocolExtender.blockDeviceEndpoint()))
            .setBandwidthLimit(ticket.getTargetBandwidthLimit());
        PrimaryProtocol.Request.Builder request = transferRequest(PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, state, false)
            .setSource(source)
            .setTarget(target);
        if (hasEncryptedSource) {
            setupRecoveryCipherParams(ticket, state, target, request, source.getBackup());
            if (Objects.isNull(state.getDirectConnectPreShareKey()) && ticket.isSingleTransporter()) {
                prepareSourceSideEncryption(ticket, state, request.getTarget().getCipher().toBuilder());
            }
        }
        return request;
    }

    private void doExecute(PhysicalJobTicket ticket, BmrState state) throws ActionException {
        if (state.getCurrentDisksState().isEmpty()) {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)
                .setEvent(ticket.getEvent().create(NotificationService.ID.empty));
        }
        // An encrypted backup is read over a reverse connection, except on a single transporter
        // without a pre-shared key, where the encryption is prepared on the source side instead.
        if (ticket.useBackupEncryption()) {
            hasEncryptedSource = true;
            state.setReverseConnect(true);
            if (Objects.isNull(state.getDirectConnectPreShareKey()) && ticket.isSingleTransporter()) {
                state.setReverseConnect(false);
            }
        }
        int transferCycles = calculateTransferCycles(ticket, state);
        if (transferCycles > 1) {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }
        while (state.hasCurrentDisksToProcess()) {
            PrimaryProtocol.Request.Builder request = buildRequest(ticket, state);
            if (0 == request.getDisksCount()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Empty set of disks, no more disks to process on current run");
                break;
            }
            transfer(ticket, request, state);
        }
        state.getStateInfo().finishedDataTransfer();
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((PhysicalJobTicket) ticket, (BmrState) state);
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                        ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.joex141, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                    break;
                case TRANSPORTER_DATA_TRANSFER_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
                    break;
                default:
                    break;
            }
            throw ex;
        }
    }
}
