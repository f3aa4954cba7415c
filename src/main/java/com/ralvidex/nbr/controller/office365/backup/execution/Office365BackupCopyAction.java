/*
 * Runs one backup-copy step. It builds a COPY request naming a source and a target repository
 * endpoint, with one folder pair for each disk state that is not skipped. It then sends the
 * request through a remote connection to the source transporter, and a session handler writes
 * progress and the completed recovery point back into the backup state. When the step fails, the
 * failure reason becomes a notification event that is attached to the rethrown exception. After a
 * successful run, commit turns the current disk states into the base disks that the next run's
 * preparation reads.
 */
package com.ralvidex.nbr.controller.office365.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJobImpl;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.office365.backup.state.Office365BackupState;
import com.ralvidex.nbr.controller.office365.job.Office365JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.Office365RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Data-transfer action whose request layout, connection settings and commit are tailored to the
 * copy of a single backup object from a source repository to a target repository.
 */
public class Office365BackupCopyAction extends DataActionBase {
    /**
     * Handed to every remote connection that doExecute creates.
     */
    private final JvmArgumentsProvider jvmArgumentsProvider;

    public Office365BackupCopyAction(JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider = jvmArgumentsProvider;
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // The cast requires the ticket's job to be a BackupCopyJobImpl; any other job type fails
        // here with ClassCastException, before the try block.
        BackupCopyJobImpl job = (BackupCopyJobImpl) ticket.getJob();
        try {
            doExecute((Office365JobTicket) ticket, job, (Office365BackupState) state);
        } catch (ActionException ex) {
            // An exception that already carries an event is rethrown untouched, so an event set
            // deeper down is never replaced.
            if (Objects.isNull(ex.getEvent())) {
                NotificationService.ID error = defineError(job, ex.getReason());
                // The starting role is target when the state asks for reverse connect and source
                // otherwise; detectTransporterRoleHint may pick another role based on the
                // exception.
                RoleHint roleHint = ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex);
                if (error == NotificationService.ID.error395) {
                    roleHint = RoleHint.target();
                } else if (error == NotificationService.ID.error27 || error == NotificationService.ID.error135) {
                    roleHint = ex.getHint() instanceof RoleHint ? (RoleHint) ex.getHint() : RoleHint.target();
                } else if (error == NotificationService.ID.error18) {
                    roleHint = null;
                }
                // A null ID comes only from the STOPPED reason, so a stopped run is rethrown with
                // no event attached.
                if (Objects.nonNull(error)) {
                    PluginEventHolder event = ticket.getEvent().create(error, ex, new Hint[]{roleHint});
                    ex.setEvent(event);
                }
            }
            // Rethrown in every case, so the caller still sees the failure once the event is
            // attached.
            throw ex;
        }
    }

    /**
     * Maps a failure reason to a notification ID, for example TRANSPORTER_CONNECTION gives
     * error13. A null reason is treated as GENERIC_REASON, which is not listed and so falls to
     * error18.
     */
    private NotificationService.ID defineError(BackupCopyJob job, ActionException.FailureReason reason) {
        if (Objects.isNull(reason)) {
            reason = ActionException.FailureReason.GENERIC_REASON;
        }
        switch (reason) {
            case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
                return NotificationService.ID.error27;
            case TRANSPORTER_CACHE_FOLDER_TMP_NO_SPACE:
                return NotificationService.ID.error402;
            case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
                return NotificationService.ID.error135;
            case MS_GRAPH_CONNECTION:
                return NotificationService.ID.error268;
            case MS_GRAPH_MAILBOX_REST_API_NOT_ENABLED:
                return NotificationService.ID.error269;
            case DISABLED_MAILBOX_PLACE:
                return NotificationService.ID.error370;
            case MS_GRAPH_RESOURCE_NOT_FOUND:
                return NotificationService.ID.error270;
            case MS_GRAPH_MAILBOX_NOT_LICENSED:
                return NotificationService.ID.error271;
            case MS_GRAPH_MAILBOX_NOT_LICENSED_ICT47:
                return NotificationService.ID.ict47;
            case NO_ITEMS_FOR_BACKUP:
                return NotificationService.ID.error426;
            case MS_EWS_DISABLED:
                return NotificationService.ID.error427;
            case MS_GRAPH_ONE_DRIVE_NOT_ENOUGH_PERMISSION:
                return NotificationService.ID.error213;
            case MS_GRAPH_GUEST_MAILBOX:
                return NotificationService.ID.error273;
            case MS_GRAPH_INSUFFICIENT_SCOPE:
                return NotificationService.ID.error289;
            case MS_GRAPH_EXPIRED_CLIENT_SECRET:
                return NotificationService.ID.error313;
            case TRANSPORTER_CONNECTION:
                return NotificationService.ID.error13;
            case MS_INSUFFICIENT_PERMISSIONS:
                return NotificationService.ID.error315;
            case MS_OUTLOOK_INSUFFICIENT_SCOPE:
                return NotificationService.ID.error316;
            case MS_GRAPH_TEAMS_NOT_LICENSED:
                return NotificationService.ID.error355;
            // Returning null means that no notification event is created.
            case STOPPED:
                return null;
            // Any reason not matched above ends here.
            default:
                return NotificationService.ID.error18;
        }
    }

    private void doExecute(Office365JobTicket ticket, BackupCopyJobImpl job, Office365BackupState backupState) throws ActionException {
        // Must be set before prepareRequest, because prepareRequest reads this inherited field to
        // decide whether cipher parameters are added.
        hasEncryptedTarget = ticket.useBackupEncryption();

        PrimaryProtocol.Request.Builder request = prepareRequest(ticket, backupState);

        // The handler is tied to this request's ID and reports into the ticket's progress and this
        // backup state.
        DataTransferSessionHandler handler = new DataTransferSessionHandler(request.getId(), ticket.getProgress(), backupState) {
            @Override
            protected void updatedDiskState(int tag, long nextSector, boolean hasChanges) {
                Iterator iterator = this.state.getCurrentDisksState().values().iterator();
                if (iterator.hasNext()) {
                    DiskState disk = (DiskState) iterator.next();
                    if (nextSector > disk.getNextSector()) {
                        disk.setNextSector(nextSector);
                    }
                    if (hasChanges) {
                        disk.setHasChanges(hasChanges);
                    }
                }
            }

            @Override
            public void completed(PrimaryProtocol.Status status) throws ActionException {
                // Base completion handling runs first. After it, the statistics, hint and type are
                // copied from the first point of the first backup in the repository status. If the
                // status holds no backup or no point, the state keeps its earlier values.
                super.completed(status);

                if (status.getRepository().getBackupsCount() > 0) {
                    PrimaryProtocol.Status.RepositoryContent.BackupSummary backups = status.getRepository().getBackups(0);
                    if (backups.getPointsCount() > 0) {
                        BackupProtocol.RecoveryPoint point = backups.getPoints(0);
                        backupState.setStatistics(point.getStatistics().toStringUtf8());
                        backupState.setBackupHint(point.getHint());
                        backupState.setBackupType(point.getType());
                    }
                }
            }
        };

        // The connection uses fixed settings: write timeout 60, idle timeout 300, three connect
        // retries, cancel sending enabled, and a retry interval pair of 60000 and 300000
        // milliseconds.
        Office365RemoteConnection office365RemoteConnection = new Office365RemoteConnection(ticket.getUuid(), null, jvmArgumentsProvider, handler);
        office365RemoteConnection.setWriteTimeout(60);
        office365RemoteConnection.setIdleTimeout(300);
        office365RemoteConnection.setConnectRetries(3);
        office365RemoteConnection.setSendCancel(true);
        office365RemoteConnection.setTargetTransporter(new Transporter(ticket.getTargetTransporter().getInfo()));
        office365RemoteConnection.setConnectRetryInterval(60000L, 300000L);

        // Sent to the source transporter, with the target transporter set above. The stop token
        // allows the transfer to be cancelled, and the copy object type may be null.
        office365RemoteConnection.send(
            new Transporter(ticket.getSourceTransporter().getInfo()),
            request, ticket.getStopToken(), getCopyObjectType(job.getSourceType()));
    }

    /**
     * Maps a source type to a protocol entry-type ID. For example, OUTLOOK and OUTLOOK_OTHER both
     * give OTHER_MAILBOX. A null type or any unlisted type gives null.
     */
    private static Integer getCopyObjectType(AbstractPluginBackupObject.SOURCE_TYPE type) {
        if (Objects.nonNull(type)) {
            switch (type) {
                case SHARE_POINT:
                    return JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL.getId();
                case SHARE_POINT_PERSONAL:
                    return JavaProtocolExtender.EntryType.SHARE_POINT_PERSONAL.getId();
                case SHARE_POINT_GROUP:
                    return JavaProtocolExtender.EntryType.SHARE_POINT_GROUP.getId();
                case OUTLOOK:
                case OUTLOOK_OTHER:
                    return JavaProtocolExtender.EntryType.OTHER_MAILBOX.getId();
                case OUTLOOK_USER:
                    return JavaProtocolExtender.EntryType.USER_MAILBOX.getId();
                case ONE_DRIVE:
                    return JavaProtocolExtender.EntryType.USER_ONE_DRIVE.getId();
                case O365_GROUP:
                    return JavaProtocolExtender.EntryType.GROUP_MAILBOX.getId();
                case O365_TEAMS:
                    return JavaProtocolExtender.EntryType.TEAMS.getId();
                default:
                    break;
            }
        }
        return null;
    }

    private PrimaryProtocol.Request.Builder prepareRequest(Office365JobTicket ticket, Office365BackupState state) throws ActionException {
        // The source endpoint reads the ticket's source backup at its source savepoint and applies
        // the source bandwidth limit.
        PrimaryProtocol.Request.Endpoint.Builder sourceEndpoint =
            BackupProtocolUtils.buildRepositoryEndpoint(ticket.getSourceBackupDataStorage())
                .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(ticket.getSourceBackup()).addPoints(ticket.getSourceSavepoint()))
                .setBandwidthLimit(ticket.getSourceBandwidthLimit());
        // The target endpoint writes into the state's backup ID at the state's recovery point,
        // which carries the hint prepared earlier.
        PrimaryProtocol.Request.Endpoint.Builder targetEndpoint =
            BackupProtocolUtils.buildRepositoryEndpoint(ticket.getTargetBackupDataStorage())
                .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(state.getBackupId()).setPoint(
                    BackupProtocol.RecoveryPoint.newBuilder().setId(state.getRecoveryPoint()).setHint(state.getBackupHint()).build()
                ).addPoints(state.getRecoveryPoint()))
                .setBandwidthLimit(ticket.getTargetBandwidthLimit());

        BackupCopyJob job = ticket.getBackupCopyJob();
        // On the first run, map the existing target backup unless a full active backup is forced
        if (state.isFirstRun()
            && null != job.getTargetBackupObject() && !state.isMappingCompleted() &&
            !ticket.forceFullActiveBackup(state) && !ticket.isFullWithActiveBackup()
        ) {
            // Points at the job's existing target backup object at the rollback point, so bases
            // can be rebuilt from it. Marking mapping completed keeps later calls from repeating
            // this step.
            PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildRepository((PluginBackupRepository) job.getTargetBackupDataStorage()))
                .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(job.getTargetBackupObject().getIdentifier())
                .addPoints(state.getRollbackPoint()));
            rebuildBases(ticket, state, target.build());
            state.setMappingCompleted();
        }

        // The COPY header is built with false as its last argument, and the extra flags are ORed
        // in so that the header's own flags are kept.
        PrimaryProtocol.Request.Builder request = commonTransferHeader(PrimaryProtocolExtender.Command.COPY.getCode(), ticket, state, false);
        request
            .setFlags(request.getFlags() | getAdditionalFlags(ticket, state))
            .setSource(sourceEndpoint)
            .setTarget(targetEndpoint);

        for (Map.Entry<String, com.ralvidex.nbr.controller.office365.state.DiskState> entry : state.getCurrentDisksState().entrySet()) {
            com.ralvidex.nbr.controller.office365.state.DiskState diskState = entry.getValue();

            // Skipped disks get no folder pair and no base handling.
            if (diskState.shouldSkip()) {
                continue;
            }

            // The tag is forced to 1, matching the single tag that PrepareBackupStateAction gives
            // each drive.
            diskState.setTag(1);
            PrimaryProtocol.Request.FoldersPair.Builder folderPair = PrimaryProtocol.Request.FoldersPair.newBuilder()
                .setDstPath(diskState.getTargetCurrent())
                .setSrcPath(UUID.randomUUID().toString())
                .setId(diskState.getBaseId())
                .setTag(diskState.getTag());
            request.addFolders(folderPair);

            ArrayList<com.ralvidex.nbr.controller.state.DiskState> rebuild = new ArrayList<>();
            // A base rebuild against the request's target endpoint happens only when this disk's
            // base action is REBUILD.
            if (com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD == diskState.getBaseAction()) {
                rebuild.add(diskState);
            }
            if (!rebuild.isEmpty()) {
                rebuildBase(ticket, state, request.getTarget(), rebuild);
            }
            // Runs once per non-skipped disk and receives every folder pair added so far.
            DifferentialBaseHelper.SyncUpFolder(ticket, state, ticket.getSourceTransporter(), request.getFoldersList());
        }

        if (hasEncryptedTarget) {
            // Cipher setup runs only for encrypted backups, after both endpoints and all folders
            // are in place.
            setupBackupCipherParams(ticket, state, sourceEndpoint, targetEndpoint, request, state.getBackupId());
        }

        return request;
    }

    /**
     * Merge takes priority over active backup: when both are set, only 0x800 is added. Profiling
     * adds the profiling and bottleneck flags, and DEBUG logging on the source transporter adds
     * the debug-log flag. For example, merge with DEBUG logging gives 0x800 | debugLogFlag().
     */
    private int getAdditionalFlags(Office365JobTicket ticket, Office365BackupState state) throws ActionException {
        BackupCopyJobImpl job = (BackupCopyJobImpl) ticket.getJob();
        int flags = 0;
        if (ticket.isFullWithBackupMerge()) {
            flags |= 0x800;
        } else if (ticket.isFullWithActiveBackup()) {
            flags |= 0x1000;
        }
        if (ticket.isProfilingEnabled()) {
            flags |= PrimaryProtocolExtender.profilingFlag();
            flags |= bottleneckDetectionFlags(ticket);
        }

        flags |= job.getSourceTransporter().getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ?
                PrimaryProtocolExtender.debugLogFlag() :
                0;
        return flags;
    }

    @Override
    public boolean prepareRetransfer(JobTicket ticket, ExecutionState<?> state) {
        return false;   // No restart from failed block on backup for Office365 plugin.
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // The base commit runs first. The previous disks map is then cleared, so disks that were
        // skipped or are gone do not carry over.
        super.commit(ticket, state);

        state.getDisksState().clear();
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (false == disk.shouldSkip()) {
                // The source base moves up to this run's source point, and the target base is
                // checked and set, so the next run's PrepareBackupStateAction finds this disk as
                // its previous disk.
                disk.setSourceBase(disk.getSourceCurrent());
                checkAndSetTargetBase(ticket, state, disk);
                state.setDiskState(disk.getUuid(), disk);
            }
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // No cleanup of its own beyond the base action.
        super.cleanup(ticket, state);
    }

    @Override
    public boolean doesDataTransfer() {
        // Reported as a data-transfer action.
        return true;
    }
}
