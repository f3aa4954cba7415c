/*
 * Runs the folder data-transfer step of a NAS backup job and turns transfer failures into
 * notification events. execute casts the ticket and state to their NAS backup types, calls
 * doExecute, and on failure attaches an event chosen by the failure reason before rethrowing.
 * doExecute gives each unskipped folder a target identifier and sets the cycle counts. It may
 * rebuild bases once from an existing backup object, then loops: it builds a BACKUP request
 * (source share, target repository and backup id), rebuilds or syncs differential bases when
 * change tracking is on, and transfers. commit replaces saved disk states with the current ones,
 * and cleanup sends a request built in cleanup mode over a short-lived connection.
 */
package com.ralvidex.nbr.controller.nas.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.plugins.nas.job.backup.NasBackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nas.backup.state.BackupState;
import com.ralvidex.nbr.controller.nas.job.NasJobTicket;
import com.ralvidex.nbr.controller.nas.state.FolderState;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.FolderDataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Holds two flags that doExecute sets and commonFolderPair reads, so an instance carries them from
 * one call to the next.
 */
public class SynchronizeFoldersAction extends DataActionBase {

    /**
     * flag indicates the existing target base to be linked as parent of the transferred folder
     */
    private boolean linkBase = false;

    /**
     * flag indicates the linked parent base to be merged into the transferred folder
     */
    private boolean mergeBase = false;

    /**********************************************************************
     *  Specific folder along with requested settings to download to Target
     */

    protected PrimaryProtocol.Request.FoldersPair.Builder commonFolderPair(DiskState folder, int tag, ExecutionState<?> execution) {
        // Builds one folder pair from the folder state: base id, tag, source base path and the
        // current target as destination. For example, with linkBase and mergeBase both true and a
        // target base "B", the pair gets parent "B" plus the merge-parent flag. With a null or
        // empty target base, no parent and no merge flag are set, whatever the flags say.
        final PrimaryProtocol.Request.FoldersPair.Builder fp = PrimaryProtocol.Request.FoldersPair.newBuilder();
        fp.setId(folder.getBaseId());
        fp.setTag(tag);
        fp.setSrcPath(folder.getSourceBase());
        fp.setDstPath(folder.getTargetCurrent());
        // A parent is linked only when linking is on and the folder actually has a non-empty
        // target base; mergeBase has no effect without such a parent.
        if (linkBase && (null != folder.getTargetBase() && false == folder.getTargetBase().isEmpty())) {
            fp.setDstParent(folder.getTargetBase());
            if (mergeBase) {
                fp.setFlagsPort(PrimaryProtocolExtender.diskMergeParentFlag());
            }
        }
        // The folder's next sector is passed as the last good point of the pair.
        fp.setLastGoodPoint(folder.getNextSector());
        // Block sectors are sent only when the execution has a current block size; otherwise the
        // field is left unset on the pair.
        if (execution.getCurrentBlockSize() != null)
            fp.setBlockSectors(execution.getCurrentMaxBlockSectors());
        return fp;
    }

    /**********************
     *  Backup Execution
     */

    public void execute(JobTicket ticket, ExecutionState<?> execution) throws ActionException {
        // The casts require a NasJobTicket and a BackupState; any other types fail with
        // ClassCastException before any work starts.
        try {
            doExecute((NasJobTicket) ticket, (BackupState) execution);
        }
        catch (StoppedActionException ex) {
            // Handled ahead of the general ActionException clause, so a stop is rethrown as is and
            // never gets an event from the switch below.
            throw ex; // NOTE: never to handle StoppedActionException
        }
        catch (ActionException ex) {
            // Picks the notification event by failure reason. Reasons not listed leave the
            // exception's event untouched, and every ActionException is rethrown after the switch.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // For direct connection failures, the side to blame depends on connection
                    // direction: reversed connects point at the target, normal ones at the source.
                    // The hint is then refined by detectTransporterRoleHint with the exception.
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error13, ex,
                            ticket.detectTransporterRoleHint(
                                    execution.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    break;
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                    // Proxy host connection failures use the opposite mapping from the cases
                    // above: reversed points at the source, normal at the target.
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error13, ex,
                            ticket.detectTransporterRoleHint(
                                    execution.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    break;
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                    // Proxy timeouts and proxy protocol errors always point at the target,
                    // regardless of connection direction.
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error13, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    // Repository-level failures all point at the target; only the event id differs
                    // between the groups of reasons.
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error52, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error99, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error100, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error5, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error6, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error3011, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error85, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error8, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error98, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
                case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error135, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    // Corrupted object or disk events carry no role hint.
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error4, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    // Internal, resource and protocol errors of the transporter point at the
                    // source side.
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_DATA_TRANSFER_ERROR:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error324, ex));
                    // Of all reasons here, only a data transfer error also marks the exception
                    // critical.
                    ex.setCritical(true);
                    break;
                case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error17, ex));
                    break;
                case TRANSPORTER_SOURCE_OBJECT_OPEN:
                case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
                case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
                case TRANSPORTER_SOURCE_OBJECT_GENERIC:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error17, ex));
                    break;
                case TRANSPORTER_SNAPSHOT_OPERATION_FAILED:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error254, ex));
                    break;
            }
            // Rethrown in all cases, so callers still see the failure with the event now attached.
            throw ex;
        }
    }

    /**
     *  Main execution routine
     */
    @SuppressWarnings("Convert2Lambda")
    private void doExecute(NasJobTicket ticket, BackupState backupExecution) throws ActionException {
        // Main routine; it must run before commonFolderPair is used for this job, because it sets
        // linkBase and mergeBase.
        final NasBackupJob backup = ticket.getBackupJob();

        // NOTE: always link the existing target base
        linkBase = true;
        // check for merge with BASE for FULL backup
        if (ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository()) {
            // Merging with the base is decided only for stream or tape target repositories;
            // otherwise mergeBase keeps whatever value the field already has.
            mergeBase = ticket.isFullWithBackupMerge();
        }

        //
        // Set target UUIDs
        //

        boolean isEmpty = true;
        // Skipped folders are ignored. Folders that already have a target current keep it, and the
        // others get a fresh random UUID. isEmpty ends false as soon as one unskipped folder is
        // seen.
        for (final FolderState folderState: backupExecution.getCurrentDisksState().values()) {
            if (folderState.shouldSkip()) continue;
            if (folderState.getTargetCurrent() == null) {
                final String targetID = UUID.randomUUID().toString();
                folderState.setTargetCurrent(targetID);
            }
            isEmpty = false;
        }
        if (isEmpty) {
            // With no folders, or only skipped ones, the action fails with EMPTY_FOLDERS_SET and
            // the empty-set event.
            throw new ActionException(ActionException.FailureReason.EMPTY_FOLDERS_SET)
                    .setEvent(ticket.getEvent().create(NotificationService.ID.empty));
        }

        // Computed once and reused both for the total cycle count and for the transfer-only count
        // below.
        final int transferCycles = calculateTransferCycles(ticket, backupExecution);

        // Set overall cycles (data transfer and rebuild)
        if (backupExecution.isFirstRun() && (null != backup.getTargetBackupObject())
                && (!backupExecution.isMappingCompleted())) {
            // Only on a first run with an existing target backup object, and only while mapping is
            // not complete. In that case the total cycles include rebuild cycles, for example 3
            // transfer plus 2 rebuild gives 5. Bases are then rebuilt from that object at the
            // execution's recovery point. setMappingCompleted keeps a later pass from repeating
            // the rebuild.
            backupExecution.getStateInfo().setDataTransferCycles(transferCycles +
                    calculateRebuildCycles(ticket, backupExecution));
            // Build Target Location (of existing backup object)
            final PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setRepository(BackupProtocolUtils.buildRepository(backup.getTargetBackupRepository()))
                    .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                            .setId(backup.getTargetBackupObject().getIdentifier())
                            .addPoints(backupExecution.getRecoveryPoint()));
            // execute rebuild of bases from the existing backup object
            rebuildBases(ticket, backupExecution, target.build());
            // do this once
            backupExecution.setMappingCompleted();
        }
        else if (transferCycles > 1) {
            // Only set when more than one transfer cycle is needed; with 0 or 1 the state info
            // keeps its existing value.
            backupExecution.getStateInfo().setDataTransferCycles(transferCycles);
        }

        // Execute Data Transfer until all disks are Processed
        while (backupExecution.hasCurrentDisksToProcess()) {
            // Build request with objects to download
            final PrimaryProtocol.Request.Builder request = createBackupRequest(ticket, backupExecution, false);
            // Breaking here stops the loop even if hasCurrentDisksToProcess still reports disks,
            // because there is nothing left to put in a request.
            if (request.getFoldersCount() == 0) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                        "Empty set of folders, no more folders to process on current run");
                break; // no more folders left
            }
            // check for changed blocks tracking mode
            if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(backupExecution)) {
                // When change tracking is on, each pair is matched back to its folder state by
                // tag, taking the first match. Pairs whose folder is marked REBUILD are collected,
                // and tags with no matching folder are ignored.
                final ArrayList<DiskState> rebuild = new ArrayList<>();
                for (final PrimaryProtocol.Request.FoldersPair fp : request.getFoldersList()) {
                    // Lookup related DiskState to get BaseAction (REBUILD or SYNC UP)
                    final FolderState di = backupExecution.getCurrentDisksState().values().stream()
                            .filter(val -> val.getTag() == fp.getTag())
                            .findFirst().orElse(null);
                    if ((null != di) && (DiskState.DiffBaseAction.REBUILD == di.getBaseAction())) {
                        rebuild.add(di);
                    }
                }
                if (false == rebuild.isEmpty()) {
                    // Bases are rebuilt before the sync-up and the transfer below, and only when
                    // at least one pair needs it.
                    rebuildBase(ticket, backupExecution, request.getTarget(), rebuild);
                }
                // Sync-up runs for every pair in the request, including the pairs just rebuilt.
                DifferentialBaseHelper.SyncUpFolder(ticket, backupExecution, ticket.getSourceTransporter(),
                        request.getFoldersList());
            }
            // Sends the request built in this iteration; the loop condition is checked again
            // afterwards.
            transfer(ticket, request, backupExecution);
        }
        // Reached both when all disks are processed and after the empty-request break.
        backupExecution.getStateInfo().finishedDataTransfer();
    }

    /**
     *  renews saved state of all processed folders
     */

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> execution) throws ActionException {
        // The base commit runs first. Then all previously saved states are dropped and replaced by
        // the current ones, keyed by folder UUID.
        super.commit(ticket, execution);
        // must clear previous states info
        execution.getDisksState().clear();
        // now renew State Info for all processed disks
        for (final DiskState folderState : execution.getCurrentDisksState().values()) {
            // Skipped folders and folders without a source current are not saved, so they are
            // absent from the saved state after commit.
            if (folderState.shouldSkip() || (null == folderState.getSourceCurrent())) continue;
            // The target base is checked and set before the state is stored, so the stored state
            // reflects it.
            checkAndSetTargetBase(ticket, execution, folderState);
            execution.setDiskState(folderState.getUuid(), folderState);
        }
    }

    /***************************
     *  Failed Execution Cleanup
     */

    public void cleanup(JobTicket ticket, ExecutionState<?> execution) throws ActionException {
        // Nothing is sent when there are no current folder states, or when the cleanup-mode
        // request contains no folders.
        if (execution.getCurrentDisksState().isEmpty())
            return;
        // Build cleanup request
        final PrimaryProtocol.Request.Builder request = createBackupRequest((NasJobTicket) ticket, (BackupState) execution, true);
        if (request.getFoldersCount() == 0)
            return;

        final DataTransferSessionHandler handler =
                createDataTransferSessionHandler(ticket, request, execution);

        // Uses one connect retry and 60-second write and idle timeouts, sends to the source
        // transporter, and passes null as the third argument of send.
        new RemoteConnection(ticket.getJob().getUuid(), handler)
                .setConnectRetries(1)
                .setWriteTimeout(60)
                .setIdleTimeout(60)
                .send(ticket.getSourceTransporter(), request, null);
    }

    /************************
     *  Build Specific Request
     */

    private PrimaryProtocol.Request.Builder createBackupRequest(NasJobTicket ticket, BackupState execution, boolean cleanup) throws ActionException {
        // Set Source
        final PrimaryProtocol.Request.Endpoint.Builder source = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(
                        BackupProtocolUtils.buildFolder(ticket.getFileShareHostInfo(), true));
        // Set Target, Backup and Bandwidth limit
        final PrimaryProtocol.Request.Endpoint.Builder target =
                PrimaryProtocol.Request.Endpoint.newBuilder()
                        .setRepository(
                                BackupProtocolUtils.buildRepository(ticket.getTargetRepository()))
                        .setBackup(
                                PrimaryProtocol.Request.BackupInfo.newBuilder()
                                        .setId(execution.getBackupId()))
                        .setBandwidthLimit(ticket.getTargetBandwidthLimit());
        // build final request
        return transferRequest(PrimaryProtocolExtender.Command.BACKUP.getCode(), ticket, execution, cleanup)
                .setSource(source)
                .setTarget(target);
    }

    /**
     * The handler is keyed by the request id and reports to the ticket's progress and the
     * execution state. The ticket's progress must be a JobProgressListener or the cast fails.
     */
    protected DataTransferSessionHandler createDataTransferSessionHandler(
            JobTicket ticket, PrimaryProtocol.Request.Builder request, ExecutionState<?> state) {
        return new FolderDataTransferSessionHandler(
                request.getId(),
                ((JobProgressListener)ticket.getProgress()),
                ((ExecutionState)state));
    }
}
