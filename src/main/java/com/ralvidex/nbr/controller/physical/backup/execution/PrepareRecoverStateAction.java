package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BareMetalRecoveryJob;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.remote.RecoverPmSessionHandler;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.BmrState;
import com.ralvidex.nbr.controller.physical.state.DiskState;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;

/**
 * First step of a bare metal recovery: reads the chosen savepoint of the physical machine backup
 * through the source transporter and plans one disk per backed-up disk. Each disk is written back
 * to the device it was read from, which the backup keeps as the disk's label.
 */
public class PrepareRecoverStateAction extends ActionBase {

    private void doExecute(PhysicalJobTicket ticket, BmrState state) throws ActionException {
        BareMetalRecoveryJob recover = ticket.getBmrJob();

        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state,
            ticket.getSourceTransporter(), recover.getSourceBackupRepository(),
            recover.getSourceBackupObject().getIdentifier(), recover.getSourceSavepointIdentifier());

        RecoverPmSessionHandler handler = new RecoverPmSessionHandler(request.getId());
        new RemoteConnection(recover.getUuid(), handler).setConnectRetries(3)
            .setConnectRetryInterval(60 * 1000, 300 * 1000).setIdleTimeout(300)
            .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        // The host config must parse as a physical machine backup; anything else is a corrupted
        // backup object and nothing is written to the machine.
        if (null == handler.getBackup() || null == handler.getHint()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        // The plan is rebuilt on every first step, so a rerun starts from the backup again.
        state.getCurrentDisksState().clear();
        for (String id : handler.getDisksMap().keySet()) {
            BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);
            DiskState recovered = state.newDisk();
            recovered.setUuid(id)
                .setLabel(hint.getLabel())
                .setTargetCurrent(hint.getLabel())
                .setCapacity(hint.getCapacity());
            // A disk without data in this savepoint is kept in the plan but skipped.
            if (null != hint.getDisk() && false == hint.getDisk().isEmpty()) {
                recovered.setSourceCurrent(hint.getDisk());
            } else {
                recovered.setShouldSkip(true);
            }
            state.addCurrentDisk(recovered);
        }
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
                        ticket.detectTransporterRoleHint(RoleHint.source(), ex)));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.joex141, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                    break;
                default:
                    break;
            }
            throw ex;
        }
    }
}
