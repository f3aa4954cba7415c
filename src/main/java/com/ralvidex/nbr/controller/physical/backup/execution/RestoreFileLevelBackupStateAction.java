/*
 * Rebuilds the per-folder disk state of a file-level backup job from the backup session stored at
 * its rollback point, then decides how each folder's diff base is to be treated. execute casts the
 * ticket and state and calls doExecute. doExecute picks the latest recovery point when no rollback
 * point is set, clears the current disk list and refills it from restoreTargetState.
 * restoreTargetState reads the session, checks its backup type, copies the config hash and block
 * size into the state, and builds one DiskState per folder label. Any ActionException on the way
 * gets a notification event chosen by its reason and is rethrown.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler.FolderHint;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.FileLevelBackupState;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.DiskState;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.HashUtils;

import java.util.HashMap;

public class RestoreFileLevelBackupStateAction extends ActionBase {

    // Backup state target read helper methods
    private static HashMap<String, DiskState> restoreTargetState(PhysicalJobTicket ticket, FileLevelBackupState state)
            throws ActionException {
        // The session is read at the state's rollback point, so doExecute must set that point
        // before calling this method.
        BackupSessionHandler handler = BackupProtocolUtils.readBackupSession(ticket, state, state.getRollbackPoint());

        // ensure same type of backup
        if (handler.getType() != state.getBackupType()) {
            // A session of another backup type is rejected with INVALID_ARGUMENT, which has no
            // case in execute, so no event is attached to it there.
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "Mapping to non-matching backup type");
        }

        // The config hash is replaced only when the session carries a config; otherwise the state
        // keeps the hash it already held.
        if (null != handler.getConfig()) {
            state.setConfigHash(HashUtils.hash(handler.getConfig()));
        }
        state.setPreviousBlockSize(handler.getBlockSize());

        // Keyed by folder label, not by the session's map key: if two folders share a label, the
        // later one replaces the earlier, so only one DiskState per label is returned. An empty
        // folder map gives an empty result.
        final HashMap<String, DiskState> labeledTargets = new HashMap<String, DiskState>();
        for (String uuid : handler.getFolders().keySet()) {
            final FolderHint hint = handler.getFolders().get(uuid);
            final DiskState target = state.newDisk();
            target.setUuid(hint.getLabel()).setLabel(hint.getLabel()).setTargetBase(hint.getFolder());
            labeledTargets.put(hint.getLabel(), target);
        }

        return labeledTargets;
    }

    // Action implementation
    private void doExecute(PhysicalJobTicket ticket, FileLevelBackupState state) throws ActionException {
        // With no rollback point chosen, the latest recovery point on the target is used and
        // stored in the state, so restoreTargetState reads that session.
        if (null == state.getRollbackPoint()) {
            state.setRollbackPoint(BackupProtocolUtils.latestTargetRecoverypoint(ticket, state));
        }

        // fillup disk state from latest recoverypoint
        state.getCurrentDisksState().clear();
        // The disk list was cleared just above, so the state ends up holding only the folders read
        // from this session.
        final HashMap<String, DiskState> labeledFolders = restoreTargetState(ticket, state);
        for (DiskState labelFolder : labeledFolders.values()) {
            // For a full backup with an active backup, the stored target base is dropped, and the
            // base action becomes USE only when change tracking is not NONE.
            if (ticket.isFullWithActiveBackup()) {
                labelFolder.setTargetBase(null);
                if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                    labelFolder.setBaseAction(DiffBaseAction.USE);
                }
            } else if ((null != labelFolder.getTargetBase() && !labelFolder.getTargetBase().isEmpty())) {
                // Otherwise a non-empty target base means REBUILD, whatever the tracking mode. For
                // example, a non-empty base with tracking NONE gives REBUILD, while an empty base
                // with tracking NONE leaves the base action as newDisk set it.
                labelFolder.setBaseAction(DiffBaseAction.REBUILD);
            } else if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                labelFolder.setBaseAction(DiffBaseAction.USE); // use diff file
            }

            state.addDiskState(labelFolder);
        }
    }

    // Action details
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((PhysicalJobTicket)ticket, (FileLevelBackupState)state);
        } catch (StoppedActionException ex) {
            // A stop is rethrown before the general handler, so no event is attached to it.
            throw ex;
        } catch (ActionException ex) {
            // Most events carry the target role hint. The object-corrupted, recovery-point-missing
            // and disk-corrupted cases are created without it.
            switch (ex.getReason()) {
            // map error string to textual description
            case TRANSPORTER_CONNECTION :
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
            case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
            case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                break;
            case TRANSPORTER_BACKUP_OBJECT_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
            case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                break;
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.target()));
                break;
            // Reasons that are not listed, such as INVALID_ARGUMENT from restoreTargetState, are
            // rethrown with no event set here.
            default:
                // nothing to do
            }
            // and re-throw exception
            throw ex;
        }
    }

}
