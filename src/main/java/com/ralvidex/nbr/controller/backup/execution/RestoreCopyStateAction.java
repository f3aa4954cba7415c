/*
 * Builds the execution state for a backup copy run by reading the backup already on the target and
 * then the requested source recovery point. It merges both into DiskState entries, one per disk or
 * folder, matched by label. restoreTargetState reads the target at the rollback point, seeds
 * label-keyed entries and registers related-file tokens. doExecute picks the rollback point and
 * calls restoreTargetState. For SaaS source repositories it finishes early; otherwise it reads the
 * source point, and where possible the previous source point, to fill in source bases and current
 * values. execute attaches a notification event to known failure reasons before rethrowing, while
 * commit and cleanup both flush files through PrepareCopyStateAction.
 */
package com.ralvidex.nbr.controller.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class RestoreCopyStateAction extends ActionBase {
    /**
     * Reads the target backup at the state's rollback point through the target transporter, with 3
     * connect retries and an idle timeout of 300. The handler is returned only after send returns,
     * so callers can read the type, config, block size, disks, folders and files it collected.
     */
    public static BackupSessionHandler restoreTargetHandler(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
                ticket, state, ticket.getTargetTransporter(),
                ticket.getTargetBackupDataStorage(), ticket.getTargetBackup(), state.getRollbackPoint()
        );

        BackupSessionHandler handler = new BackupSessionHandler(request.getId());
        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60000, 300000)
                .setIdleTimeout(300)
                .send(ticket.getTargetTransporter(), request, ticket.getStopToken());

        return handler;
    }

    /**
     * Returns target entries keyed by label; if two hints share a label, the one put last wins.
     * The state must be a BackupState, because the cast below is unchecked here.
     */
    protected static HashMap<String, DiskState> restoreTargetState(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        BackupSessionHandler handler = restoreTargetHandler(ticket, state);
        BackupState backupState = (BackupState)state;

        // The type found on the target must equal the type already recorded on the state, so a
        // copy never maps onto a backup of a different kind.
        if (handler.getType() != backupState.getBackupType()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "Mapping to non-matching backup type");
        }

        // The config hash is only replaced when the target returned a config; otherwise any
        // earlier hash stays on the state.
        if (null != handler.getConfig()) {
            backupState.setConfigHash(HashUtils.hash(handler.getConfig()));
        }

        state.setPreviousBlockSize(handler.getBlockSize());

        HashMap<String, DiskState> labeledTargets = new HashMap<>();
        // Folder entries use the label as uuid and copy capacity and counts from the hint. Disk
        // entries below use the map key as uuid and carry only the label and target base.
        if (ticket.isFolderBased()) {
            for (String id : handler.getFolders().keySet()) {
                BackupSessionHandler.FolderHint hint = handler.getFolders().get(id);

                labeledTargets.put(hint.getLabel(), state.<DiskState>newDisk()
                        .setUuid(hint.getLabel())
                        .setCapacity(hint.getCapacity())
                        .setCount(hint.getCount())
                        .setFullCapacity(hint.getFullCapacity())
                        .setFullCount(hint.getFullCount())
                        .setLabel(hint.getLabel())
                        .setTargetBase(hint.getFolder())
                );
            }
        } else {
            for (String id : handler.getDisksMap().keySet()) {
                BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);

                labeledTargets.put(hint.getLabel(), state.<DiskState>newDisk()
                        .setUuid(id)
                        .setLabel(hint.getLabel())
                        .setTargetBase(hint.getDisk())
                );
            }
        }

        // Each related file with content gets a file token whose last hash is taken from that
        // content. Files without content are only logged, so they get no token.
        for (BackupSessionHandler.FileHint file : handler.getFiles().values()) {
            if (null == file.getContent()) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Missing content for backup related file " + file.getKey());
                continue;
            }

            backupState.addFileToken(file.getKey(), file.getLabel(), file.getId())
                    .setHashLast(HashUtils.hash(file.getContent()));
            // The content is cleared once hashed, so the handler does not keep the bytes for the
            // rest of the run.
            file.setContent(null);
        }

        return labeledTargets;
    }

    /**
     * The order matters: the rollback point must be set before restoreTargetState reads the target
     * at it. The target entries must exist before the source loops below reuse them by label.
     */
    private void doExecute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        BackupState backupState = (BackupState) state;

        // An already set rollback point is kept. Otherwise the ticket's previous target savepoint
        // is used, and only when that is null is the latest target recovery point looked up.
        if (null == state.getRollbackPoint()) {
            if (ticket.getTargetPreviousSavepoint() != null) {
                state.setRollbackPoint(ticket.getTargetPreviousSavepoint());
            } else {
                state.setRollbackPoint(BackupProtocolUtils.latestTargetRecoverypoint(ticket, state));
            }
        }

        // Clearing the current disks first means only entries set during this run end up as
        // current.
        state.getCurrentDisksState().clear();

        HashMap<String, DiskState> labeledTargets = restoreTargetState(ticket, state);

        // A SaaS source needs exactly one target entry, since all copied data goes to that single
        // target. Zero or several entries fail with INVALID_ARGUMENT.
        if (ticket.isSaasSourceRepository()) {
            if (labeledTargets.size() != 1)
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "Mapping to invalid target");

            state.setRecoveryPoint(ticket.getSourceSavepoint());
            // The config is a new random file name whose content is the UTF-8 bytes of the source
            // backup object's name. The hash is taken from those same bytes.
            backupState.setConfig(UUID.randomUUID().toString());

            ByteString config = ByteString.copyFromUtf8(ticket.getBackupCopyJob().getSourceBackupObject().getName());
            backupState.setConfigHash(HashUtils.hash(config));

            FileUtils.store(backupState.getConfig(), config);

            BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
            if (null != ticket.getSourceVmMetadata()) {
                hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
            }

            backupState.setBackupHint(hint.build());

            // The only target's current value becomes the source recovery point. Unless a full
            // active backup is requested or forced, the base is marked for REBUILD.
            DiskState target = labeledTargets.values().iterator().next();
            target.setTargetCurrent(state.getRecoveryPoint());

            if (!ticket.isFullWithActiveBackup() && !ticket.forceFullActiveBackup(state)) {
                target.setBaseAction(DiskState.DiffBaseAction.REBUILD);
            }

            state.setCurrentDisk(target.getUuid(), target);

            // Returns without reading the source through the source transporter, so none of the
            // source mapping below applies.
            return;
        }

        // Reads the source backup at the source savepoint, not at the rollback point used for the
        // target.
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
                ticket, state, ticket.getSourceTransporter(),
                ticket.getSourceBackupDataStorage(), ticket.getSourceBackup(), ticket.getSourceSavepoint()
        );

        // On completion, if the state's backup type is SAAS, statistics from the first point of
        // the first backup in the repository status are stored. The state's type at this moment is
        // still the one checked against the target, because setBackupType runs at the end.
        BackupSessionHandler handler = new BackupSessionHandler(request.getId()) {
            @Override
            public void completed(PrimaryProtocol.Status status) throws ActionException {
                super.completed(status);

                if (((BackupState) state).getBackupType().equals(BackupProtocol.BackupType.SAAS)) {

                    List<BackupProtocol.RecoveryPoint> points = status.getRepository().getBackups(0).getPointsList();
                    if (!points.isEmpty()) {
                        backupState.setStatistics(points.get(0).getStatistics().toStringUtf8());
                    }
                }
            }
        };

        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60000, 300000)
                .setIdleTimeout(300)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        // Without a config name the source object cannot be described, so it is reported as
        // corrupted.
        if (null == handler.getConfigName()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        PrepareCopyStateAction.obtainRPStatForSaaSBO(ticket, state);

        state.setPreviousBlockSize(handler.getBlockSize());
        // The hash is reset and a new random config name chosen. The source config is then either
        // stored straight from the bytes the handler returned, or downloaded by its name, checked
        // to exist and renamed to the random name.
        backupState.setConfigHash(null);
        backupState.setConfig(UUID.randomUUID().toString());

        if (null != handler.getConfig() && !handler.getConfig().isEmpty()) {
            FileUtils.store(backupState.getConfig(), handler.getConfig());
        } else {
            PrepareCopyStateAction.downloadFile(ticket, state, handler.getConfigName());

            if (false == FileUtils.exists(handler.getConfigName())) {
                throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
            }

            FileUtils.rename(handler.getConfigName(), backupState.getConfig());
            FileUtils.read(backupState.getConfig());
        }

        // Tape repositories skip this step. Otherwise the source is read again at the rollback
        // point to find the previous source state. Any failure, or a missing config name, leaves
        // this handler null, and every disk or folder then gets a null source base.
        BackupSessionHandler previousSourceSpHandler = null;
        if (!ticket.isSourceTapeRepository()) {
            PrimaryProtocol.Request.Builder requestPreviousSourceSp = BackupProtocolUtils.readBackupRequest(
                ticket, state, ticket.getSourceTransporter(),
                ticket.getSourceBackupDataStorage(), ticket.getSourceBackup(), state.getRollbackPoint()
            );

            try {
                previousSourceSpHandler = new BackupSessionHandler(requestPreviousSourceSp.getId());
                new RemoteConnection(ticket.getUuid(), previousSourceSpHandler)
                    .setConnectRetries(3)
                    .setConnectRetryInterval(60000, 300000)
                    .setIdleTimeout(300)
                    .send(ticket.getSourceTransporter(), requestPreviousSourceSp, ticket.getStopToken());

                if (null == previousSourceSpHandler.getConfigName()) {
                    previousSourceSpHandler = null;
                }
            } catch (Throwable ignore) {
                previousSourceSpHandler = null;
            }
        }

        if (ticket.isFolderBased()) {
            for (String id : handler.getFolders().keySet()) {
                BackupSessionHandler.FolderHint hint = handler.getFolders().get(id);

                // A target entry with the same label is reused; otherwise a new entry is made with
                // the label as uuid, and it has no target base.
                DiskState target = labeledTargets.get(hint.getLabel());
                if (null == target) {
                    target = state.newDisk()
                            .setUuid(hint.getLabel())
                            .setLabel(hint.getLabel());
                }
                BackupSessionHandler.FolderHint previousHint = null;
                // The previous hint is matched by the same source id key. It is skipped for full
                // active backups, so the source base stays null.
                if (!ticket.isFullWithActiveBackup() && !ticket.forceFullActiveBackup(state)) {
                    previousHint = previousSourceSpHandler != null ? previousSourceSpHandler.getFolders().get(id) : null;
                }

                target.setSourceBase(previousHint != null ? previousHint.getFolder() : null)
                    .setSourceCurrent(hint.getFolder())
                    .setCapacity(hint.getCapacity())
                    .setCount(hint.getCount())
                    .setFullCapacity(hint.getFullCapacity())
                    .setFullCount(hint.getFullCount());

                // Only folders with a non-empty folder value get a new random target current value
                // and a base action from DifferentialBaseHelper. Every folder is still put into
                // the current disks.
                if (null != hint.getFolder() && !hint.getFolder().isEmpty()) {
                    target.setTargetCurrent(UUID.randomUUID().toString());

                    DifferentialBaseHelper.handleBaseActionForMappingRunDiskForBackup(ticket, state, target, ticket.changesTrackingMode(state));
                }

                state.setCurrentDisk(target.getUuid(), target);
            }
        } else {
            for (String id : handler.getDisksMap().keySet()) {
                BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);

                DiskState target = labeledTargets.get(hint.getLabel());
                if (null == target) {
                    target = state.newDisk()
                                .setUuid(id)
                                .setLabel(hint.getLabel());
                }
                BackupSessionHandler.DiskHint previousHint = null;
                if (!ticket.isFullWithActiveBackup() && !ticket.forceFullActiveBackup(state)) {
                    previousHint = previousSourceSpHandler != null ? previousSourceSpHandler.getDisksMap().get(id) : null;
                }

                // The uuid is always overwritten with the source id. For example, a target disk
                // "t1" labelled "sda" matched to source disk "s1" labelled "sda" is stored under
                // "s1" and keeps its target base from "t1".
                target.setUuid(id)
                        .setSourceBase(previousHint != null ? previousHint.getDisk() : null)
                        .setSourceCurrent(hint.getDisk())
                        .setCapacity(hint.getCapacity());

                if (null != hint.getDisk() && !hint.getDisk().isEmpty()) {
                    target.setTargetCurrent(UUID.randomUUID().toString());

                    DifferentialBaseHelper.handleBaseActionForMappingRunDiskForBackup(ticket, state, target, ticket.changesTrackingMode(state));
                }

                state.setCurrentDisk(target.getUuid(), target);
            }
        }

        // Collects base ids from every disk in the state, not only the current ones, where a base
        // action other than NONE is set and a base id exists. These ids are handed to Cleanup
        // through the source transporter.
        List<String> baseIds = state.getDisksState().values().stream()
                .filter(disk ->  DiskState.DiffBaseAction.NONE != disk.getBaseAction() && null != disk.getBaseId())
                .map(DiskState::getBaseId)
                .collect(Collectors.toList());

        DifferentialBaseHelper.Cleanup(baseIds, ticket, state, ticket.getSourceTransporter());

        for (BackupSessionHandler.NicHint nic : handler.getNicsMap().values()) {
            backupState.addNicState(new NicState(nic.getLabel())
                    .setMac(nic.getMac())
                    .setPrivateIp(nic.getPrivateIp())
                    .setPublicIp(nic.getPublicIp())
            );
        }

        PrepareCopyStateAction.prepareRelatedFiles(handler.getFiles(), ticket, state);
        PrepareCopyStateAction.prepareSourceMetadata(backupState, ticket, handler);

        // The backup type switches to the source's type only now, after the target check and the
        // SAAS statistics callback have used the previous one.
        backupState.setBackupType(handler.getType());

        state.setRecoveryPoint(ticket.getSourceSavepoint());
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute(ticket, state);
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error12, ex, RoleHint.target()));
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
            }

            throw ex;
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // commit and cleanup do the same flush, so files are written whether the run succeeds or
        // is cleaned up.
        PrepareCopyStateAction.flushFiles(ticket, (BackupState)state);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        PrepareCopyStateAction.flushFiles(ticket, (BackupState)state);
    }
}
