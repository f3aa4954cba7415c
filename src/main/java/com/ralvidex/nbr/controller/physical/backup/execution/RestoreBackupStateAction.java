/*
 * Rebuilds a job's BackupState from the backup already stored in the target repository. doExecute
 * first makes sure a rollback point is set, defaulting to the target's latest recovery point.
 * restoreTargetState then reads the backup at that point through the target transporter and checks
 * its type. It records the config hash and previous block size, creates one DiskState per backup
 * disk and adds a hashed file token for each file with content. doExecute adds the returned disk
 * states to the state. execute attaches notification events, attributed to the target role, for
 * known failure reasons and rethrows.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.BackupState;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.DiskState;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.HashUtils;

import java.util.HashMap;

/**
 * Action to restore the backup state from the target repository
 * Restores disk states and file tokens
 *
 */
public class RestoreBackupStateAction extends ActionBase
{
    /**
     * Reads backup structure from the target transporter and restores disk states and file tokens of the backup in the repository
     *
     * @param ticket the ticket
     * @param state the state
     * @return disk states keyed by disk label
     * @throws ActionException
     */
    private static HashMap<String, DiskState> restoreTargetState(PhysicalJobTicket ticket, BackupState state)
        throws ActionException
    {
        // read backup from server
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state, ticket.getTargetTransporter(), ticket.getTargetRepository(), ticket.getTargetBackup(), state.getRollbackPoint());

        // The connection uses the same retry and idle settings as the other transporter reads: 3
        // connect retries, a 60 000 to 300 000 ms retry interval and an idle timeout of 300.
        BackupSessionHandler handler = new BackupSessionHandler(request.getId());
        new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3).setConnectRetryInterval(60 * 1000, 300 * 1000).setIdleTimeout(300).send(ticket.getTargetTransporter(), request, ticket.getStopToken());

        // A backup of another type cannot be continued, so this fails with INVALID_ARGUMENT.
        // execute has no case for that reason, so no event is attached.
        if (handler.getType() != state.getBackupType()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "Mapping to non-matching backup type");
        }

        // The config hash is set only when the backup carries a config; otherwise any existing
        // value in state is left unchanged.
        if (null != handler.getConfig()) {
            state.setConfigHash(HashUtils.hash(handler.getConfig()));
        }

        state.setPreviousBlockSize(handler.getBlockSize());

        // The map is keyed by label, so if two disks share a label only the last one survives in
        // the returned map.
        HashMap<String, DiskState> labeledTargets = new HashMap<>();
        for (String id : handler.getDisksMap().keySet()) {
            BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);

            DiskState target = state.newDisk();
            target.setUuid(id)
                .setLabel(hint.getLabel())
                .setTargetBase(hint.getDisk())
                .setCapacity(hint.getCapacity());

            labeledTargets.put(hint.getLabel(), target);
        }

        // A file without content gets no token and only logs a warning. Files with content get a
        // token whose last hash is the hash of that content, and the content is then dropped so it
        // is not kept in memory.
        for (BackupSessionHandler.FileHint file : handler.getFiles().values()) {
            if (null == file.getContent()) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Missing content for backup related file " + file.getKey());
                continue;
            }
            state.addFileToken(file.getKey(), file.getLabel(), file.getId()).setHashLast(HashUtils.hash(file.getContent()));
            // release content once hashed
            file.setContent(null);
        }

        return labeledTargets;
    }

    /**
     * Executes the restore backup state action
     * @param ticket the ticket
     * @param state the state
     * @throws ActionException
     */
    private void doExecute(PhysicalJobTicket ticket, BackupState state)
        throws ActionException
    {
        // The rollback point must be set before restoreTargetState, because the read request is
        // built from it.
        if (null == state.getRollbackPoint()) {
            // default to the latest recovery point in the target
            state.setRollbackPoint(BackupProtocolUtils.latestTargetRecoverypoint(ticket, state));
        }

        HashMap<String, DiskState> labeledDisks = restoreTargetState(ticket, state);
        // Disk states are added in HashMap iteration order, not in the backup's disk order.
        for (DiskState labeledDisk : labeledDisks.values()) {
            state.addDiskState(labeledDisk);
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state)
        throws ActionException
    {
        // A stop is rethrown unchanged, before the general ActionException handler, so a stopped
        // job never gets a failure event.
        try {
            this.doExecute((PhysicalJobTicket) ticket, (BackupState) state);
        } catch (StoppedActionException ex) {
            // just rethrow
            throw ex;
        } catch (ActionException ex) {
            // Unlike the recovery action, every role hint here names the target, and only
            // TRANSPORTER_CONNECTION among the connection reasons gets an event. A corrupted
            // backup object also maps to a different event id.
            switch (ex.getReason()) {
            case TRANSPORTER_CONNECTION:
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.target()));
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                }
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
            case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
            case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
            case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                break;
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
            case TRANSPORTER_INTERNAL_ERROR:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.target()));
                break;
            default:
                break;
            }

            throw ex;
        }
    }
}
