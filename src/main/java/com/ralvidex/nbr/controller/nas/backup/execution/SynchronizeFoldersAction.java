/*
 * Runs the data-transfer step of a folder backup job and reports its failures. execute casts the
 * ticket and state to the NAS types and runs doExecute. If doExecute fails, execute attaches a
 * notification event chosen by the failure reason and rethrows. doExecute gives target paths to
 * folders, reconciles bases on later runs, and may rebuild base mappings on a first run against an
 * existing backup object. It then loops: build a BACKUP request from the remaining folders,
 * rebuild or sync differential bases, and transfer. The fields linkBase, mergeBase and
 * resetFolders carry per-run state between doExecute, commonFolderPair and the base-sync helpers.
 * commit saves the processed folders, and cleanup sends a cleanup request and reports the pending
 * recovery point's outcome.
 */
package com.ralvidex.nbr.controller.nas.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.nas.job.backup.NasBackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.FolderBaseSync;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nas.backup.state.BackupState;
import com.ralvidex.nbr.controller.nas.job.NasJobTicket;
import com.ralvidex.nbr.controller.nas.state.FolderState;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.FolderDataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SynchronizeFoldersAction extends DataActionBase {
    /**
     * One hour (60 * 60 seconds), used as the idle timeout of the cleanup connection.
     */
    private static final int CLEANUP_IDLE_TIMEOUT_SECONDS = 60 * 60;
    /**
     * When true, commonFolderPair points each folder at its target base as destination parent;
     * doExecute sets it to true at the start of every run.
     */
    private boolean linkBase = false;
    /**
     * Adds the merge-parent flag to folders that get a parent. It is assigned only for stream or
     * tape targets, so for other targets it keeps whatever value it already had.
     */
    private boolean mergeBase = false;
    // folders whose differential base could not be put in step with their parent recovery point; they are
    // re-read in full instead (see syncBasesBeforeTransfer), keyed by folder UUID
    private final Set<String> resetFolders = new HashSet<>();

    /**
     * Builds the protocol entry for one folder. The pair holds the folder's base id and tag, its
     * current source and target paths, exclusions made relative to the folder, an optional parent
     * base with flags, the next sector as last good point, and a block size limit. The tag is what
     * later code uses to match a pair back to its folder state.
     */
    protected PrimaryProtocol.Request.FoldersPair.Builder commonFolderPair(DiskState folder, int tag, ExecutionState<?> state,
                                                                         JobTicket ticket) {
        PrimaryProtocol.Request.FoldersPair.Builder pair = PrimaryProtocol.Request.FoldersPair.newBuilder();
        pair.setId(folder.getBaseId());
        pair.setTag(tag);

        pair.setSrcPath(folder.getSourceCurrent());
        pair.setDstPath(folder.getTargetCurrent());

        List<String> excludedItems = null;
        // Exclusions are only read from NasBackupJob jobs; for any other job type the pair carries
        // no exclusions.
        if (ticket.getJob() instanceof NasBackupJob) {
            excludedItems = ((NasBackupJob)ticket.getJob()).getExcludedItems();
        }

        if (excludedItems != null) {
            List<String> relativeExcludedItems = null;
            // This method declares no checked exceptions, so an ActionException from looking up
            // the source transporter is wrapped in a RuntimeException.
            try {
                relativeExcludedItems = getRelativeExcludedItems(folder.getSourceCurrent(), excludedItems, ticket.getSourceTransporter().getInfo().isLinuxTransporter());
            } catch (ActionException e) {
                throw new RuntimeException(e);
            }
            if (!relativeExcludedItems.isEmpty()) {
                pair.addAllExclude(relativeExcludedItems);
            }
        }

        int flags = 0;
        // A parent is set only when linking is on and the folder has a non-empty target base. The
        // merge flag is only ever added together with a parent; without one the flags stay 0.
        if (linkBase && null != folder.getTargetBase() && !folder.getTargetBase().isEmpty()) {
            pair.setDstParent(folder.getTargetBase());
            if (mergeBase) {
                flags |= PrimaryProtocolExtender.diskMergeParentFlag();
            }
        }
        pair.setFlagsPort(flags);
        pair.setLastGoodPoint(folder.getNextSector());
        // The value sent is the maximum block sectors, not the block size itself, and it is sent
        // only when a current block size is known.
        if (state.getCurrentBlockSize() != null) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors());
        }

        return pair;
    }

    /**
     * The casts throw ClassCastException for non-NAS tickets or states. A StoppedActionException
     * is rethrown untouched, so a stop gets no failure event. Any other ActionException gets an
     * event picked by its reason and is then rethrown.
     */
    public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        try {
            doExecute((NasJobTicket) ticket, (BackupState)state);
        }
        catch (StoppedActionException ex) { throw ex; }
        catch (ActionException ex) {
            switch (ex.getReason()) {
            case INVALID_ADDRESS:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION:
                // Plain connection failures are blamed on the source role, or on the target role
                // when the state reverses the connect direction.
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(
                        state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                break;
            case TRANSPORTER_PROXY_HOST_CONNECTION:
                // Proxy host failures use the opposite mapping: target normally, source when the
                // connection is reversed.
                ex.setEvent(ticket.getEvent().create(
                        NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(
                        state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                break;
            case TRANSPORTER_PROXY_HOST_TIMEOUT:
            case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                // With a direct-connect transporter the event is novpn2; otherwise it is the
                // generic connection event, always blamed on the target.
                if (ticket.hasDirectConnectTransporter())
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.target()));
                else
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
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
            case TRANSPORTER_BACKUP_REPOSITORY_IO:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error3011, ex, RoleHint.target()));
                break;
            case TRANSPORTER_SOURCE_OBJECT_IO:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error3011, ex, RoleHint.source()));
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
            case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
            case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error135, ex, RoleHint.target()));
                break;
            case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
            case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                // Corruption events are created without a role hint.
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                break;
            case TRANSPORTER_BACKUP_OBJECT_MISSING:
            case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
                break;
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
                // The role comes from the endpoint the error names. Any value other than the
                // target endpoint is blamed on the source.
                boolean onTarget = PrimaryProtocolExtender.ErrorEndpoint.TARGET_ENDPOINT == ex.getErrorEndpoint();
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, onTarget ? RoleHint.target() : RoleHint.source()));
                break;
            case TRANSPORTER_DATA_TRANSFER_ERROR:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
                // Data transfer errors are the only reason here that also marks the exception
                // critical.
                ex.setCritical(true);
                break;
            case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
            case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
            case TRANSPORTER_SOURCE_OBJECT_OPEN:
            case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
            case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
            case TRANSPORTER_SOURCE_OBJECT_LISTING:
            case TRANSPORTER_SOURCE_OBJECT_GENERIC:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                break;
            case TRANSPORTER_SNAPSHOT_OPERATION_FAILED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error254, ex));
                break;
            // Other reasons keep whatever event the exception already carries.
            default:
                break;
            }
            throw ex;
        }
    }

    private void doExecute(final NasJobTicket ticket, final BackupState state) throws ActionException {
        NasBackupJob backup = ticket.getBackupJob();
        linkBase = true;
        resetFolders.clear();
        if (ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository()) {
            // Merging applies only when the full run merges backups into a stream or tape
            // repository.
            mergeBase = ticket.isFullWithBackupMerge();
        }
        // Read by createBackupRequest to decide whether cipher parameters are set up.
        hasEncryptedTarget = ticket.useBackupEncryption();
        boolean isEmpty = true;
        // Each folder that is not skipped gets a random UUID as its target path if it has none. If
        // every folder is skipped, or there are none, isEmpty stays true and the run fails with
        // EMPTY_FOLDERS_SET.
        for (FolderState folderState: state.getCurrentDisksState().values()) {
            if (!folderState.shouldSkip()) {
                if (folderState.getTargetCurrent() == null) folderState.setTargetCurrent(UUID.randomUUID().toString());
                isEmpty = false;
            }
        }
        if (isEmpty) {
            throw new ActionException(ActionException.FailureReason.EMPTY_FOLDERS_SET)
                    .setEvent(ticket.getEvent().create(
                            NotificationService.ID.empty));
        }
        // Existing bases are only reconciled on later runs; a first run has nothing to reconcile.
        if (!state.isFirstRun()) {
            reconcileFolderBases(ticket, state);
        }
        int transferCycles = calculateTransferCycles(ticket, state);

        // Base mappings are rebuilt only on a first run that targets an existing backup object,
        // has not yet completed mapping, and is not a forced or scheduled active full. The
        // reported cycle count then includes the rebuild cycles; for example, 2 transfer cycles
        // and 1 rebuild cycle give 3. setMappingCompleted stops the rebuild from repeating when
        // the same state runs again.
        if (state.isFirstRun() && null != backup.getTargetBackupObject() && !state.isMappingCompleted() &&
                !ticket.forceFullActiveBackup(state) && !ticket.isFullWithActiveBackup()) {
            state.getStateInfo().setDataTransferCycles(transferCycles + calculateRebuildCycles(ticket, state));
            PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setRepository(BackupProtocolUtils.buildRepository(backup.getTargetBackupRepository()))
                    .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                            .setId(backup.getTargetBackupObject().getIdentifier())
                            .addPoints(state.getRollbackPoint()));

            rebuildBases(ticket, state, target.build());
            state.setMappingCompleted();
        } else if (transferCycles > 1) {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }

        // Each pass builds a request from the folders still to process. An empty request ends the
        // loop even if the state still reports folders to process.
        while (state.hasCurrentDisksToProcess()) {
            PrimaryProtocol.Request.Builder request = createBackupRequest(ticket, state, false);
            if (request.getFoldersCount() == 0) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                        "Empty set of folders, no more folders to process on current run");
                break;
            }

            // Differential bases are only rebuilt or synced when change tracking is on.
            if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                ArrayList<DiskState> rebuild = new ArrayList<>();
                for (PrimaryProtocol.Request.FoldersPair pair: request.getFoldersList()) {
                    // A pair is matched to the first folder with the same tag. Pairs with no
                    // matching folder are ignored.
                    FolderState folder = state.getCurrentDisksState().values()
                            .stream().filter(val -> val.getTag() == pair.getTag())
                            .findFirst().orElse(null);
                    if (null != folder && DiskState.DiffBaseAction.REBUILD == folder.getBaseAction()) {
                        rebuild.add(folder);
                    }
                }
                if (!rebuild.isEmpty()) {
                    rebuildBase(ticket, state, request.getTarget(), rebuild);
                }
                // When folders were reset, the request is built again without transferring,
                // because the reset changed those folders' bases.
                if (syncBasesBeforeTransfer(ticket, state, request)) {
                    continue; // reset folders got new bases, so the request is built again
                }
            }
            transfer(ticket, request, state);
        }
        // Called once after the loop ends, whether it ended because no folders remained or because
        // a request came out empty.
        state.getStateInfo().finishedDataTransfer();
    }

    /**
     * Put folder differential bases in step with their parent recovery point before a transfer.
     *
     * @return true when folders were reset and the request has to be built again.
     */
    boolean syncBasesBeforeTransfer(JobTicket ticket, ExecutionState<?> state, PrimaryProtocol.Request.Builder request)
            throws ActionException {
        // Merge runs use their own sync and never cause a reset or a rebuilt request.
        if (ticket.isFullWithBackupMerge()) {
            syncFolderBasesForMerge(ticket, state, request);
            return false;
        }
        List<PrimaryProtocol.Request.FoldersPair> pairs = new ArrayList<>();
        // A pair is left out of the check when any folder with its tag is already in resetFolders,
        // so folders reset earlier in this run are not checked again.
        for (PrimaryProtocol.Request.FoldersPair pair : request.getFoldersList()) {
            boolean reset = false;
            for (DiskState folder : state.getCurrentDisksState().values()) {
                reset |= folder.getTag() == pair.getTag() && resetFolders.contains(folder.getUuid());
            }
            if (!reset) {
                pairs.add(pair);
            }
        }
        return resetUnsyncedFolders(ticket, state,
                DifferentialBaseHelper.SyncUpFolderInStep(ticket, state, ticket.getSourceTransporter(), pairs));
    }

    /**
     * Reset the folders whose differential base cannot be kept in step with its parent recovery point; they
     * are re-read in full on this run and their orphaned bases are discarded.
     *
     * @return true when at least one folder was reset; the request must be built again.
     */
    private boolean resetUnsyncedFolders(JobTicket ticket, ExecutionState<?> state, java.util.Set<String> unsynced) {
        // FolderBaseSync turns the unsynced ids returned by the sync check into the folder states
        // to reset.
        java.util.List<DiskState> folders = FolderBaseSync.foldersToReset(
                state.getCurrentDisksState().values(), unsynced);
        if (folders.isEmpty()) {
            return false;
        }
        // Captured before any folder is added, so the diff1 notification is posted at most once
        // per run; doExecute clears resetFolders at the start of each run.
        boolean firstReset = resetFolders.isEmpty();
        for (DiskState folder : folders) {
            resetFolders.add(folder.getUuid());
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                    "Differential base \"{0}\" of folder \"{1}\" could not be put in step with its parent recovery point; the folder is re-read in full on this run.",
                    folder.getOriginalBaseId(), folder.getLabel());
            // resetFolder returns the base the folder no longer uses. That base is first
            // invalidated as a parent and then discarded.
            String orphanedBaseId = FolderBaseSync.resetFolder(folder);
            DifferentialBaseHelper.InvalidateFolderParent(ticket, orphanedBaseId);
            discardOrphanedBase(ticket, state, orphanedBaseId);
        }
        if (firstReset) {
            ticket.getEvent().create(NotificationService.ID.diff1).post();
        }
        return true;
    }

    /**
     * Only folder-based tickets keep each folder's base in step with its parent recovery point.
     */
    protected boolean keepsFolderBaseInStep(JobTicket ticket) {
        return ticket.isFolderBased();
    }

    /**
     * After the base commit, the saved disk states are replaced by the current folders that are
     * not skipped and have a source path. Each one gets its target base checked and set before
     * being stored under its UUID; folders failing the filter are dropped from the saved state.
     */
    @Override
    public void commit(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        super.commit(ticket, state);
        state.getDisksState().clear();
        for (DiskState disk: state.getCurrentDisksState().values()) {
            if (!disk.shouldSkip() && null != disk.getSourceCurrent()) {
                checkAndSetTargetBase(ticket, state, disk);
                state.setDiskState(disk.getUuid(), disk);
            }
        }
    }

    /**
     * Does nothing when there are no current folders or the cleanup request holds no folders. The
     * pending recovery point is reported before sending and reported as removed after a successful
     * send. An ActionException is only logged at debug level, the point is marked obsolete, and
     * the exception is not rethrown. cleanupRequestId stays null if the failure comes before the
     * request exists.
     */
    public void cleanup(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        if (state.getCurrentDisksState().isEmpty()) {
            return;
        }
        String cleanupRequestId = null;
        try {
            PrimaryProtocol.Request.Builder request = createBackupRequest((NasJobTicket) ticket, (BackupState) state, true);
            if (request.getFoldersCount() == 0) {
                return;
            }
            cleanupRequestId = request.getId();
            Transporter transporter = this.getTransporter(ticket, state);

            this.reportPendingRecoveryPointCreation(ticket, cleanupRequestId, transporter, request);
            DataTransferSessionHandler handler = this.createDataTransferSessionHandler(ticket, request, state);
            // Cleanup uses a single connect retry, a 60 write timeout and the one-hour idle
            // timeout.
            new RemoteConnection(ticket.getJob().getUuid(), handler).setConnectRetries(1).setWriteTimeout(60).setIdleTimeout(SynchronizeFoldersAction.CLEANUP_IDLE_TIMEOUT_SECONDS).send(transporter, request, null);
            this.reportPendingRecoveryPointRemoval(ticket, cleanupRequestId);
        }
        catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, ignore);
            this.reportPendingRecoveryPointObsolete(ticket, cleanupRequestId);
        }
    }

    /**
     * The source endpoint is built from the file share host and the target endpoint from the
     * repository, backup id and bandwidth limit. The cleanup flag is passed through to the base
     * request builder.
     */
    private PrimaryProtocol.Request.Builder createBackupRequest(final NasJobTicket ticket, final BackupState state, boolean cleanup)
        throws ActionException {
        PrimaryProtocol.Request.BackupInfo.Builder backupBuilder = PrimaryProtocol.Request.BackupInfo.newBuilder()
                .setId(state.getBackupId());

        PrimaryProtocol.Request.Endpoint.Builder source = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildFolder(ticket.getFileShareHostInfo(), true));

        PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildRepository(ticket.getTargetRepository()))
                .setBackup(backupBuilder)
                .setBandwidthLimit(ticket.getTargetBandwidthLimit());

        PrimaryProtocol.Request.Builder request = transferRequest(
                PrimaryProtocolExtender.Command.BACKUP.getCode(), ticket, state, cleanup)
                .setSource(source).setTarget(target);
        if (hasEncryptedTarget) {
            setupBackupCipherParams(ticket, state, source, target, request, state.getBackupId());
            if (state.shouldReverseConnect()) {
                // With a reversed connection, source-side encryption is prepared from a builder
                // copy of the source cipher set up just above.
                prepareSourceSideEncryption(ticket, state, request.getSource().getCipher().toBuilder());
            }
        }
        return request;
    }

    protected DataTransferSessionHandler createDataTransferSessionHandler(JobTicket ticket, PrimaryProtocol.Request.Builder request, ExecutionState<?> state) {
        return new FolderDataTransferSessionHandler(request.getId(), ticket.getProgress(), (ExecutionState) state);
    }

    /**
     * Turns configured exclusions into paths relative to the share, using the transporter's
     * separator. Items without a leading slash are placed under the folder. Items with a leading
     * slash are kept only when they lie under this folder (compared ignoring case) and are cut
     * down to the part after it. Example: folder "docs" on a Linux transporter with item
     * "\docs\tmp\": it becomes "/docs/tmp/", the prefix check passes, leaving "tmp/", the trailing
     * slash is removed, and the result is "docs/tmp". On other transporters the same item gives
     * "docs\tmp".
     */
    private List<String> getRelativeExcludedItems(String folder, List<String> excludedItems, boolean isLinuxTransporter) {
        String separatorToReplace = isLinuxTransporter ? "\\" : "/";
        String separatorOnTransporter = isLinuxTransporter ? "/" : "\\";

        java.util.Set<String> result = new java.util.HashSet<>();
        // "." is the share root. There, a leading slash is simply dropped and items are not
        // prefixed with the folder.
        boolean isRoot = folder.equals(".");

        for (String item : excludedItems) {
            item = item.replace("\\", "/");

            if (item.startsWith("/")) {
                if (isRoot)
                    item = item.substring(1);
                else if (item.length() > folder.length() + 2 && item.substring(1, folder.length() + 1).equalsIgnoreCase(folder)
                        && item.charAt(folder.length() + 1) == '/')
                    item = item.substring(folder.length() + 2);
                else
                    continue;
            }

            item = item.replace(separatorToReplace, separatorOnTransporter);
            // Only one trailing separator is removed.
            if (item.endsWith(separatorOnTransporter))
                item = item.substring(0, item.length() - separatorOnTransporter.length());

            result.add(isRoot ? item : folder + separatorOnTransporter + item);
        }

        // The set collapses duplicate results, and the returned order is not the input order.
        return new ArrayList<>(result);
    }
}
