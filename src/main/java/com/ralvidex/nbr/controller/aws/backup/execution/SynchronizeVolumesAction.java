/*
 * Runs the data-transfer step of an EC2 volume backup against a source transporter and a target
 * repository. execute prepares each volume's target name, may rebuild differential bases from an
 * earlier backup, then builds and transfers BACKUP requests until no current disks remain;
 * failures get a notification event chosen by reason before being rethrown. commit finalizes
 * differential bases and replaces the saved disk state with the current non-skipped disks, while
 * cleanup sends one cleanup request. The linkBase and mergeBase fields are set by doExecute and
 * read by commonDiskPair while requests are built, so their values depend on doExecute having run
 * on this instance.
 */
package com.ralvidex.nbr.controller.aws.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.backup.state.BackupState;
import com.ralvidex.nbr.controller.aws.execution.DataActionBase;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.ArrayList;
import java.util.UUID;

public class SynchronizeVolumesAction extends DataActionBase {

    /**
     * When true, each disk pair sends the disk's target base as its destination alternate;
     * doExecute sets it only for stream or tape target repositories, and nothing in this class
     * sets it back to false.
     */
    private boolean linkBase = false;
    /**
     * Only has an effect while linkBase is also true, adding the merge-parent flag to pairs that
     * carry a target base.
     */
    private boolean mergeBase = false;

    /**
     * Builds the request entry for one disk, keyed by its base id and tag. The disk must be the
     * AWS DiskState subtype, since the casts below fail for any other DiskState.
     */
    @Override
    protected PrimaryProtocol.Request.DisksPair.Builder commonDiskPair(DiskState disk, int tag, byte[] preShareKey, ExecutionState<?> state) {
        PrimaryProtocol.Request.DisksPair.Builder pair = PrimaryProtocol.Request.DisksPair.newBuilder();

        pair.setId(disk.getBaseId());
        pair.setTag(tag);
        pair.setSrcPath(disk.getSourceCurrent());
        // The source alternate is optional and only set when the AWS disk state holds one.
        if (null != ((com.ralvidex.nbr.controller.aws.state.DiskState) disk).getSourceAlternate())
            pair.setSrcAlternate(((com.ralvidex.nbr.controller.aws.state.DiskState) disk).getSourceAlternate());
        pair.setDstPath(disk.getTargetCurrent());
        // A null or empty target base leaves the destination alternate unset even when linkBase is
        // on, so such disks are sent without a base link or merge flag.
        if (linkBase && null != disk.getTargetBase() && !disk.getTargetBase().isEmpty()) {
            pair.setDstAlternate(disk.getTargetBase());
            if (mergeBase)
                pair.setFlagsPort(PrimaryProtocolExtender.diskMergeParentFlag());
        }
        pair.setSector(disk.getNextSector());

        // A capacity of zero leaves the field unset rather than sending 0.
        if (0 != disk.getCapacity())
            pair.setCapacity(disk.getCapacity());

        if (null != disk.getLabel())
            pair.setLabel(disk.getLabel());

        // The check is on the current block size, but the value sent is the current maximum block
        // sectors; with no block size known the field stays unset.
        if (state.getCurrentBlockSize() != null) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors());
        }

        return pair;
    }

    /**
     * Combines a raw AWS device source endpoint and a repository/backup target endpoint with the
     * common transfer request for the BACKUP command; the cleanup argument is passed through so
     * cleanup() can reuse the same request shape.
     */
    private PrimaryProtocol.Request.Builder buildBackupRequest(AwsJobTicket ticket, BackupState state, boolean cleanup) throws ActionException {
        int flags = PrimaryProtocolExtender.awsDeviceEndpoint();
        // The rescan flag is consumed here, so only the first request built after it is raised
        // carries the SCSI rescan flag.
        if (rescanScsi) {
            flags |= PrimaryProtocolExtender.rescanSCSIFlag();
            rescanScsi = false;
        }

        PrimaryProtocol.Request.Endpoint.Builder source = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder()
                        .setFlags(flags))
                .setBandwidthLimit(ticket.getSourceBandwidthLimit());

        PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildRepository(ticket.getTargetRepository()))
                .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                        .setId(state.getBackupId()))
                .setBandwidthLimit(ticket.getTargetBandwidthLimit());
        return transferRequest(PrimaryProtocolExtender.Command.BACKUP.getCode(), ticket, state, cleanup)
            .setSource(source)
            .setTarget(target);
    }

    /**
     * Validates the volumes, optionally rebuilds bases from a prior target backup, then loops over
     * transfer batches; it leaves differential bases synced down but uncommitted for commit() to
     * finalize.
     */
    private void doExecute(AwsJobTicket ticket, BackupState state) throws ActionException {
        AwsEc2BackupJob backup = ticket.getBackupJob();

        // For stream or tape targets the disks link to their target base, and a merge is requested
        // when the ticket asks for a full backup with merge.
        if (ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository()) {
            linkBase = true;
            mergeBase = ticket.isFullWithBackupMerge();
        }

        // Each non-skipped volume without a target name gets a random UUID; if every volume is
        // skipped or there are none, the action fails with INVALID_ARGUMENT.
        boolean isEmpty = true;
        for (com.ralvidex.nbr.controller.aws.state.DiskState volume: state.getCurrentDisksState().values()) {
            if (volume.shouldSkip())
                continue;
            if (null == volume.getTargetCurrent())
                volume.setTargetCurrent(UUID.randomUUID().toString());
            isEmpty = false;
        }
        if (isEmpty)
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);

        int transferCycles = calculateTransferCycles(ticket, state);

        // Bases are rebuilt from the existing target backup at its rollback point only on the
        // first run, when a target backup object exists, mapping is not yet done and no full
        // active backup is forced. The cycle total then adds rebuild cycles, e.g. 3 transfer plus
        // 2 rebuild cycles gives 5.
        if (state.isFirstRun() &&
                null != backup.getTargetBackupObject() &&
                !state.isMappingCompleted() &&
                !ticket.forceFullActiveBackup(state)) {
            state.getStateInfo().setDataTransferCycles(transferCycles + calculateRebuildCycles(ticket, state));
            rebuildBases(ticket, state, PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setRepository(BackupProtocolUtils.buildRepository(backup.getTargetBackupRepository()))
                    .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                            .setId(backup.getTargetBackupObject().getIdentifier())
                            .addPoints(state.getRollbackPoint()))
                    .build());
            // Marking mapping complete makes a later first-run check skip this rebuild.
            state.setMappingCompleted();
        } else {
            // Without a rebuild the cycle count is only recorded when more than one cycle is
            // needed.
            if (transferCycles > 1)
                state.getStateInfo().setDataTransferCycles(transferCycles);
        }

        // Each pass builds a request for the disks still pending; a request with no disks ends the
        // loop, which would otherwise repeat forever while disks remain pending.
        while (state.hasCurrentDisksToProcess()) {
            PrimaryProtocol.Request.Builder request = buildBackupRequest(ticket, state, false);
            if (request.getDisksCount() == 0) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                        "Empty set of disks, no more disks to precess on current run");
                break;
            }
            // With change tracking on, the disks in this batch marked REBUILD get their bases
            // rebuilt against the batch target before the bases are synced up and data is sent.
            if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                ArrayList<DiskState> rebuild = new ArrayList<>();
                for (PrimaryProtocol.Request.DisksPair pair : request.getDisksList()) {
                    // Pairs are matched back to disk state by tag with a linear search; a tag with
                    // no matching disk is ignored.
                    DiskState disk = state.getCurrentDisksState().values().stream().filter(val -> val.getTag() == pair.getTag()).findFirst().orElse(null);
                    if (null != disk) {
                        if (DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                            rebuild.add(disk);
                        }
                    }
                }

                if (!rebuild.isEmpty()) {
                    rebuildBase(ticket, state, request.getTarget(), rebuild);
                }

                DifferentialBaseHelper.SyncUp(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
            }
            transfer(ticket, request, state);
        }

        // Data transfer is marked finished before the sync-down, so the sync-down runs after every
        // batch has been sent.
        state.getStateInfo().finishedDataTransfer();

        DifferentialBaseHelper.SyncDownNoCommit(ticket, state, ticket.getSourceTransporter());
    }

    /**
     * A stop is rethrown as is, with no event attached; any other ActionException gets an event by
     * reason and is rethrown.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((AwsJobTicket) ticket, (BackupState) state);
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // For connection failures the blamed side is the source, or the target when
                    // the connection is reversed; a direct-connect transporter selects the novpn12
                    // event, otherwise error13.
                    if (ticket.hasDirectConnectTransporter())
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex,
                                ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    else
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                                ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    break;
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                    // Proxy-host connection failures invert the hint: the target normally, the
                    // source when the connection is reversed.
                    if (ticket.hasDirectConnectTransporter())
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex,
                                ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    else
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                                ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    break;
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                    if (ticket.hasDirectConnectTransporter())
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, RoleHint.target()));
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
                case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
                case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error135, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_DATA_TRANSFER_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error325, ex));
                    break;
                case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error177, ex));
                    break;
                case TRANSPORTER_SOURCE_OBJECT_OPEN:
                case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
                case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
                case TRANSPORTER_SOURCE_OBJECT_GENERIC:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error165, ex, RoleHint.source()));
                    break;
                // Reasons not listed leave the exception without an event, though it is still
                // rethrown.
                default:
                    break;
            }
            throw ex;
        }
    }

    /**
     * Order matters: bases are finalized with commit and old ones discarded before the saved disk
     * state is cleared and rebuilt from the current disks.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        DifferentialBaseHelper.SyncFinalize(ticket, state, true);

        discardBases(ticket, state);

        state.getDisksState().clear();

        // DISCARD bases are cleaned up and reset to NONE before the skip check, so skipped disks
        // still get their base removed but are not written back to the saved state.
        for (DiskState disk: state.getCurrentDisksState().values()) {
            if (DiskState.DiffBaseAction.DISCARD == disk.getBaseAction()) {
                DifferentialBaseHelper.Cleanup(disk.getBaseId(), ticket, state, ticket.getSourceTransporter());
                disk.setBaseAction(DiskState.DiffBaseAction.NONE);
            }

            if (disk.shouldSkip())
                continue;

            checkAndSetTargetBase(ticket, state, disk);
            state.setDiskState(disk.getUuid(), disk);
        }
    }

    /**
     * Sends one cleanup request for the current disks and then finalizes bases without commit; it
     * does nothing when there are no current disks or the request has no disks.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {

        if (state.getCurrentDisksState().isEmpty())
            return;

        // The casts require an AWS ticket and a BackupState, as in execute.
        PrimaryProtocol.Request.Builder request = buildBackupRequest((AwsJobTicket) ticket, (BackupState) state, true);
        if (request.getDisksCount() == 0)
            return;

        DataTransferSessionHandler handler = new DataTransferSessionHandler(
                request.getId(),
                ticket.getProgress(),
                (ExecutionState) state);

        // A single connection attempt with write and idle timeouts of 60 is used for this request.
        new RemoteConnection(ticket.getJob().getUuid(), handler)
                .setConnectRetries(1)
                .setWriteTimeout(60)
                .setIdleTimeout(60)
                .send(ticket.getSourceTransporter(), request, null);

        // Finalizing runs only after send returns, so a failed send leaves the bases unfinalized.
        DifferentialBaseHelper.SyncFinalize(ticket, state, false);
    }
}
