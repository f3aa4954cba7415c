/*
 * Runs the data-transfer step of a Hyper-V VM backup and the matching commit and cleanup steps.
 * doExecute gives each disk that is not skipped a target identifier, prepares change tracking and
 * may rebuild differential bases from an earlier backup. It then builds BACKUP requests and
 * transfers them in a loop until the state reports no disks left. It also sets linkBase and
 * mergeBase, which the commonDiskPair override reads, so those flags only affect pairs built after
 * doExecute has set them. execute wraps doExecute and attaches a notification event to each
 * failure it recognizes. commit keeps disk state for the next run, and cleanup sends a
 * cleanup-flagged request to the source transporter.
 */
package com.ralvidex.nbr.controller.hyperv.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.backup.VmBackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.hyperv.backup.state.BackupState;
import com.ralvidex.nbr.controller.hyperv.execution.DataActionBase;
import com.ralvidex.nbr.controller.hyperv.execution.HypervActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.ArrayList;
import java.util.UUID;

public class SynchronizeDisksAction extends DataActionBase implements IAction {
    /**
     * When true, commonDiskPair sends the disk's target base as the destination alternate; once
     * set it is never reset on this instance.
     */
    private boolean linkBase = false;
    /**
     * Only takes effect together with linkBase, where it adds the merge-parent flag to each pair
     * that has a target base.
     */
    private boolean mergeBase = false;

    /**
     * Builds the protocol pair for one disk. Every path-related getter is read through a cast to
     * the Hyper-V DiskState, so a disk of another DiskState type fails with ClassCastException
     * here.
     */
    @Override
    protected Request.DisksPair.Builder commonDiskPair(DiskState disk, int tag, byte[] preShareKey, ExecutionState< ? > state) {

        Request.DisksPair.Builder pair = Request.DisksPair.newBuilder();

        pair.setId(disk.getBaseId());
        pair.setTag(tag);

        // The attach path, when present, takes priority over the current source path; for example,
        // a hot-added disk with an attach path is read from there, while a disk without one falls
        // back to getSourceCurrent.
        if (null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceAttachPath()) {
            pair.setSrcPath(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceAttachPath());
        } else {
            pair.setSrcPath(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceCurrent());
        }

        if (null != ((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceAttachAlternate()) {
            pair.setSrcAlternate(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getSourceAttachAlternate());
        }

        pair.setDstPath(((com.ralvidex.nbr.controller.hyperv.state.DiskState) disk).getTargetCurrent());

        // The alternate destination and merge flag are both skipped unless linkBase is on and the
        // target base is neither null nor an empty string.
        if (this.linkBase && null != disk.getTargetBase() && false == disk.getTargetBase().isEmpty()) {
            pair.setDstAlternate(disk.getTargetBase());
            if (this.mergeBase) {
                pair.setFlagsPort(PrimaryProtocolExtender.diskMergeParentFlag());
            }
        }

        // The transfer starts from the disk's next sector, which lets a disk continue from where
        // its previous transfer left off.
        pair.setSector(disk.getNextSector());
        // A capacity of 0 leaves the field unset in the request rather than sending zero.
        if (0L != disk.getCapacity()) {
            pair.setCapacity(disk.getCapacity());
        }
        if (null != disk.getLabel()) {
            pair.setLabel(disk.getLabel());
        }
        // The presence of a current block size decides whether the maximum block sectors value is
        // sent at all.
        if (state.getCurrentBlockSize() != null) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors());
        }

        return pair;
    }

    /**
     * Builds a BACKUP request with a raw source endpoint and a repository target that names the
     * backup by its id. The source flags OR the align-to-block flag with either the block-device
     * endpoint (hot-add transporter) or the Hyper-V device endpoint. The cleanup flag is passed
     * through to transferRequest unchanged.
     */
    private Request.Builder buildBackupRequest(HypervJobTicket ticket, BackupState state, boolean cleanup) throws ActionException {

        return transferRequest(PrimaryProtocolExtender.Command.BACKUP.getCode(), ticket, state, cleanup)
                .setSource(Request.Endpoint.newBuilder().setRaw(Request.RawEndpoint.newBuilder()
                                .setFlags(PrimaryProtocolExtender.alignToBlockFlag() | (state.isSourceTransporterHotadd() ? PrimaryProtocolExtender.blockDeviceEndpoint() : PrimaryProtocolExtender.hypervDeviceEndpoint())))
                                .setBandwidthLimit(ticket.getSourceBandwidthLimit())
                )
                .setTarget(Request.Endpoint.newBuilder()
                                .setRepository(BackupProtocolUtils.buildRepository(ticket.getTargetRepository()))
                                .setBackup(Request.BackupInfo.newBuilder().setId(state.getBackupId()))
                                .setBandwidthLimit(ticket.getTargetBandwidthLimit())
                );
    }

    private void doExecute(HypervJobTicket ticket, BackupState state) throws ActionException {

        VmBackupJob backup = ticket.getBackupJob();

        if (ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository()) {
            // Stream and tape targets link each disk to its target base
            this.linkBase = true;
            // Linked bases are merged into their parent only for full backups with backup merge.
            this.mergeBase = ticket.isFullWithBackupMerge();
        }

        // isEmpty stays true unless at least one disk is not skipped. Disks without a target
        // identifier get a random UUID so that each pair has a destination before any request is
        // built.
        boolean isEmpty = true;
        for (com.ralvidex.nbr.controller.hyperv.state.DiskState volume: state.getCurrentDisksState().values()) {
            if (false == volume.shouldSkip()) {

                if (null == volume.getTargetCurrent()) {
                    volume.setTargetCurrent(UUID.randomUUID().toString());
                }

                isEmpty = false;
            }
        }

        // With no disks, or with every disk skipped, the action fails before any change-tracking
        // or transfer work starts.
        if (isEmpty) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

        // Change tracking is prepared before the cycle count is computed and before any request is
        // built.
        prepareCbt(ticket, state, PrimaryProtocolExtender.Command.BACKUP.getCode());

        int transferCycles = calculateTransferCycles(ticket, state);

        // Bases are rebuilt from the earlier target backup only on the first run, only when that
        // backup exists, only when mapping has not yet completed and only when a full active
        // backup is not forced. The progress cycle count then adds the rebuild cycles; for
        // example, 2 transfer cycles plus 1 rebuild cycle gives 3.
        if (state.isFirstRun() && null != backup.getTargetBackupObject() && !state.isMappingCompleted() && !ticket.forceFullActiveBackup(state)) {
            state.getStateInfo().setDataTransferCycles(transferCycles + calculateRebuildCycles(ticket, state));
            rebuildBases(ticket, state, Request.Endpoint.newBuilder()
                    .setRepository(BackupProtocolUtils.buildRepository(backup.getTargetBackupRepository()))
                    .setBackup(Request.BackupInfo.newBuilder().setId(backup.getTargetBackupObject().getIdentifier()).addPoints(state.getRollbackPoint()))
                    .build()
            );
            // Marking mapping complete stops a later pass over this state from rebuilding the
            // bases again.
            state.setMappingCompleted();
        } else if (transferCycles > 1) {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }

        // Each pass builds a fresh request from the state. The loop ends when the state reports no
        // disks to process, or when a built request contains no disk pairs.
        while (state.hasCurrentDisksToProcess()) {

            Request.Builder request = buildBackupRequest(ticket, state, false);

            if (0 == request.getDisksCount()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of disks, no more disks to precess on current run");
                break;
            }

            // Change tracking work runs only when tracking is enabled. In that case, disks marked
            // REBUILD are rebuilt before SyncUp and before the transfer.
            if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                ArrayList<DiskState> rebuild = new ArrayList<>();
                for (Request.DisksPair pair : request.getDisksList()) {

                    // Each pair is matched back to its disk state by tag with a linear search; a
                    // tag with no matching disk yields null and is ignored.
                    com.ralvidex.nbr.controller.hyperv.state.DiskState disk = state.getCurrentDisksState().values().stream()
                            .filter(val -> val.getTag() == pair.getTag())
                            .findFirst().orElse(null);

                    if (null != disk && DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                        rebuild.add(disk);
                    }
                }
                if (!rebuild.isEmpty()) {
                    rebuildBase(ticket, state, request.getTarget(), rebuild);
                }
                // SyncUp receives every pair in the request, including the ones that were just
                // rebuilt.
                DifferentialBaseHelper.SyncUp(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
            }

            transfer(ticket, request, state);
        }
        // Reached only when the loop exits normally; an exception thrown inside the loop skips
        // marking the transfer as finished.
        state.getStateInfo().finishedDataTransfer();
    }

    /**
     * Casts the generic ticket and state to their Hyper-V backup types, runs the transfer, and on
     * failure attaches a notification event before rethrowing the same exception.
     */
    public void execute(JobTicket ticket, ExecutionState< ? > state) throws ActionException {

        try {
            doExecute((HypervJobTicket)ticket, (BackupState)state);
        } catch(HypervActionException ex) {
            // The Hyper-V-specific exception is handled first. Only the two change-tracking
            // reasons get an event; any other Hyper-V reason is rethrown without one being set
            // here.
            switch(ex.getHypervReason()) {
                case CBT_FAILED:
                case CBT_REQUIRES_RESET:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error122, ex, LocalizedStringHint.of("notification.hint.hyperv.rct")));
                    break;
            }
            throw ex;
        } catch (ActionException ex) {
            // Reasons that have no case below are rethrown without a new event.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // Whether the transporter connects directly decides between the novpn12 and
                    // error13 events. The role hint blames the source side unless the connection
                    // is reversed, in which case it blames the target side.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    }
                    break;
                // For a proxy host connection failure the roles are swapped: the target is blamed
                // unless the connection is reversed.
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    }
                    break;
                // Proxy timeouts and protocol errors always point at the target, whatever the
                // connection direction.
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, RoleHint.target()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                    }
                    break;

                // Every repository failure in this group names the target role, since the
                // repository is the target endpoint.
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
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                    break;
                // Corruption events are created without a role hint.
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
                    break;

                // Internal, resource and protocol errors of the transporter are attributed to the
                // source role.
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;

                case TRANSPORTER_DATA_TRANSFER_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
                    break;

                case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;

                // Failures to open or find the source object all map to the same event with a
                // source role hint.
                case TRANSPORTER_SOURCE_OBJECT_OPEN:
                case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
                case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
                case TRANSPORTER_SOURCE_OBJECT_GENERIC:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error165, ex, RoleHint.source()));
                    break;
            }
            throw ex;
        }
    }

    /**
     * Runs the base commit first, then clears differential-base tracking and stores disk states
     * for the next run.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState< ? > state) throws ActionException {
        super.commit(ticket, state);

        // After an active full backup, tracking information is cleaned up only for disks that are
        // not skipped and whose base action is NONE.
        if (ticket.isFullWithActiveBackup() || ticket.forceFullActiveBackup(state)) {
            // Cleanup base changes tracking information
            for (DiskState disk: state.getCurrentDisksState().values()) {
                if (false == disk.shouldSkip() && DiskState.DiffBaseAction.NONE == disk.getBaseAction()) {
                    DifferentialBaseHelper.Cleanup(disk.getBaseId(), ticket, state, ticket.getSourceTransporter());
                }
            }
        }

        //Preparing disks state for the next run
        state.getDisksState().clear();

        JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (false == disk.shouldSkip()) {
                checkAndSetTargetBase(ticket, state, disk);
                // The change id is kept only in HYPERVISOR or DOUBLE_CHECK tracking mode; in any
                // other mode it is cleared before the disk state is stored.
                if (dtMode != JobConstants.DIFF_TRACKING_MODE.HYPERVISOR && dtMode != JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK) {
                    ((com.ralvidex.nbr.controller.hyperv.state.DiskState)disk).setChangeId(null);
                }
                state.setDiskState(disk.getUuid(), disk);
            }
        }
    }

    /**
     * Sends a cleanup-flagged BACKUP request to the source transporter. It returns early when
     * there are no current disks or when the built request has no disk pairs.
     */
    public void cleanup(JobTicket ticket, ExecutionState< ? > state) throws ActionException {
        String cleanupRequestId = null;
        if (state.getCurrentDisksState().isEmpty()) {
            return;
        }
        try {
            Request.Builder request = buildBackupRequest((HypervJobTicket)ticket, (BackupState)state, true);
            if (0 == request.getDisksCount()) {
                return;
            }

            // The request id is kept so the catch block can report the pending recovery point as
            // obsolete. If the failure happens before this line, the id passed there is null.
            cleanupRequestId = request.getId();

            TransporterHostInfo transporterHostInfo = ticket.getSourceTransporter().getInfo();

            // The pending recovery point is reported before the request is sent, so a failed send
            // can later mark it obsolete.
            reportPendingRecoveryPointCreation(ticket, cleanupRequestId, transporterHostInfo, request);

            DataTransferSessionHandler handler = new DataTransferSessionHandler(request.getId(), ticket.getProgress(), (ExecutionState< ? >)state);

            // The cleanup request allows one connection retry and uses 60 for both the write and
            // idle timeouts.
            new RemoteConnection(ticket.getJob().getUuid(), handler).setConnectRetries(1).setWriteTimeout(60).setIdleTimeout(60).send(ticket.getSourceTransporter(), request, null);

            // Removal is reported only after send returns without throwing.
            reportPendingRecoveryPointRemoval(ticket, cleanupRequestId);

        } catch (ActionException ignore) {
            // Cleanup failures do not propagate: they are logged at debug level and the pending
            // recovery point is reported as obsolete.
            PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, ignore);

            reportPendingRecoveryPointObsolete(ticket, cleanupRequestId);
        }
    }
}
