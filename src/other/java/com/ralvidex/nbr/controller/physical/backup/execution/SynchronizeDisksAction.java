/*
 * Runs the disk synchronization step of a physical backup and cleans up after it. doExecute checks
 * that at least one disk will be copied, rebuilds differential bases on a first run when needed,
 * and then repeatedly builds a backup request and sends it through transfer until no disks remain.
 * execute wraps doExecute and, before rethrowing, attaches a notification event chosen from the
 * failure reason. commonTransferHeader builds the request id, the flag word and the proxy chain,
 * which all depend on whether the state is in reverse-connect mode; transfer can switch the state
 * into that mode after a proxy-host connection failure. commit records the processed disks, and
 * cleanup sends a cleanup-mode request while reporting the status of the pending recovery point.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.BackupState;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.ProxyEndpoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.VolumeHint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class SynchronizeDisksAction extends DataActionBase {

    /**
     * Set by doExecute when the target is a stream or tape repository and read by commonDiskPair,
     * so it decides whether each disk pair names the target base as an alternate destination.
     */
    private boolean linkBase = false;
    /**
     * Only has an effect together with linkBase: commonDiskPair adds the merge-parent flag only
     * when both are true and the disk has a non-empty target base.
     */
    private boolean mergeBase = false;

    /**
     * Fills one protocol disk pair from a disk's state, using the caller's tag; the tag is later
     * used to match pairs back to disk states, so it must be unique per disk in a request.
     */
    protected Request.DisksPair.Builder commonDiskPair(final DiskState disk, final int tag, final byte[] preShareKey, final ExecutionState<?> state) {
        final Request.DisksPair.Builder pair = Request.DisksPair.newBuilder();
        pair.setId(disk.getBaseId());
        pair.setTag(tag);
        pair.setSrcPath(disk.getSourceCurrent());
        pair.setDstPath(disk.getTargetCurrent());

        // A null or empty target base is skipped, so a disk without a prior base is sent as a
        // plain pair even in stream or tape mode.
        if (this.linkBase && null != disk.getTargetBase() && false == disk.getTargetBase().isEmpty()) {
            pair.setDstAlternate(disk.getTargetBase());
            if (this.mergeBase)
                pair.setFlagsPort(PrimaryProtocolExtender.diskMergeParentFlag());
        }
        // Sending the next sector lets the transfer resume from where an earlier cycle stopped
        // rather than from the start of the disk.
        pair.setSector(disk.getNextSector());
        // A capacity of zero is treated as unknown and left unset on the pair.
        if (0L != disk.getCapacity())
            pair.setCapacity(disk.getCapacity());
        if (null != disk.getLabel())
            pair.setLabel(disk.getLabel());
        // Block sectors are sent only when the state has a current block size, even though the
        // value comes from getCurrentMaxBlockSectors.
        if (state.getCurrentBlockSize() != null) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors());
        }

        // With no pre-shared key the pair goes out unsigned; with a key, the base class signs the
        // finished pair, so signing must stay the last change to the builder.
        if (Objects.nonNull(preShareKey))
            super.signDisksPair(pair, preShareKey);

        return pair;
    }

    /**
     * Casts to the physical ticket and backup state, so it may only be used with those types; any
     * other type fails with ClassCastException before anything is sent.
     */
    public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        try {
            this.doExecute((PhysicalJobTicket) ticket, (BackupState) state);
        } catch (final StoppedActionException ex) {
            throw ex;
        } catch (final ActionException ex) {
            // Each reason is mapped to a notification id and, for most, a role hint naming the
            // side to blame; reasons not listed here are rethrown with whatever event they already
            // carry.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                // Plain connection failures blame the source side, or the target side when the
                // state is in reverse-connect mode; direct-connect tickets use a different
                // notification id.
                case TRANSPORTER_CONNECTION: {
                    if (ticket.hasDirectConnectTransporter())
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex,
                                ticket.detectTransporterRoleHint(
                                        state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    else
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                                ticket.detectTransporterRoleHint(
                                        state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    break;
                }
                // Proxy-host failures use the opposite role mapping: target normally and source in
                // reverse-connect mode.
                case TRANSPORTER_PROXY_HOST_CONNECTION: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                            ticket.detectTransporterRoleHint(
                                    state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    break;
                }
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR: {
                    if (ticket.hasDirectConnectTransporter())
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.target()));
                    else
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
                case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error135, ex, RoleHint.target()));
                    break;
                }
                // Corruption of the backup object or disk is reported without a role hint, unlike
                // the other repository errors, which blame the target.
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;
                }
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_IO: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
                    break;
                }
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                }
                case TRANSPORTER_DATA_TRANSFER_ERROR: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
                    break;
                }
                case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;
                }
                case TRANSPORTER_SOURCE_OBJECT_OPEN:
                case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
                case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
                case TRANSPORTER_SOURCE_OBJECT_GENERIC: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;
                }
                case TRANSPORTER_SNAPSHOT_OPERATION_FAILED: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error254, ex));
                    break;
                }
                // Without a direct-connect transporter no event is set here, so the exception
                // keeps its original event.
                case TRANSPORTER_SOURCE_HOST_CONNECTION: {
                    if (ticket.hasDirectConnectTransporter())
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                                ticket.detectTransporterRoleHint(
                                        state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    break;
                }
            }
            throw ex;
        }
    }

    /**
     * Order matters: the base-link flags are set before any request is built, targets are named,
     * first-run rebuilding happens, and only then does the transfer loop run.
     */
    private void doExecute(final PhysicalJobTicket ticket, final BackupState state) throws ActionException {
        PhysicalBackupJob backup = ticket.getBackupJob();

        // Once set to true on this instance, linkBase stays true for every later request built by
        // the same action object.
        if (ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository()) {
            this.linkBase = true;
            this.mergeBase = ticket.isFullWithBackupMerge();
        }

        boolean isEmpty = true;
        // Iterates the physical-state disk type, which differs from the imported DiskState used
        // elsewhere in the file.
        for (final com.ralvidex.nbr.controller.physical.state.DiskState diskState : state.getCurrentDisksState().values()) {
            // Skipped disks neither get a target name nor count toward the non-empty check; for
            // example, three disks that are all skipped still lead to EMPTY_DISKS_SET.
            if (!diskState.shouldSkip()) {
                if (diskState.getTargetCurrent() == null) {
                    // Disks without a target name get a fresh unique one
                    diskState.setTargetCurrent(UUID.randomUUID().toString());
                }
                isEmpty = false;
            }
        }

        // Also triggers when the disk map itself is empty, since isEmpty then keeps its initial
        // value.
        if (isEmpty) {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET).setEvent(
                    ticket.getEvent().create(NotificationService.ID.empty));
        }

        // For example, with 2 transfer cycles and 1 rebuild cycle, the first-run branch records 3
        // cycles; a later run with 1 cycle records nothing, leaving the stored count unchanged.
        int transferCycles = this.calculateTransferCycles(ticket, state);
        // The rebuild runs only once per job run: on the first run, when a target backup object
        // exists, mapping is not yet done and a full active backup is not forced.
        if (state.isFirstRun() && null != backup.getTargetBackupObject() && !state.isMappingCompleted()
                && !ticket.forceFullActiveBackup(state)) {
            // Rebuild bases against the existing target backup object on the first run
            state.getStateInfo().setDataTransferCycles(transferCycles + this.calculateRebuildCycles(ticket, state));

            final Request.Endpoint.Builder target = Request.Endpoint.newBuilder()
                    .setRepository(BackupProtocolUtils.buildRepository(backup.getTargetBackupRepository()))
                    .setBackup(Request.BackupInfo.newBuilder().setId(backup.getTargetBackupObject().getIdentifier())
                            .addPoints(state.getRecoveryPoint()));

            // Mapping is marked complete only after rebuildBases returns, so if it throws, a
            // retried run repeats the rebuild.
            this.rebuildBases(ticket, state, target.build());
            state.setMappingCompleted();
        } else if (transferCycles > 1) {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }

        // Each pass sends one request covering the disks that createBackupRequest picks, and state
        // progress decides whether another pass is needed.
        while (state.hasCurrentDisksToProcess()) {
            final Request.Builder request = this.createBackupRequest(ticket, state, false);
            // Stops the loop when the state still reports disks to process but no pair could be
            // built, which would otherwise repeat forever.
            if (0 == request.getDisksCount()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                        "Empty set of disks, no more disks to precess on current run");
                break;
            }
            // Differential tracking needs the bases in place before the data moves, so REBUILD
            // disks are rebuilt and the bases synced before transfer is called.
            if (DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                final List<com.ralvidex.nbr.controller.physical.state.DiskState> rebuild = new ArrayList<>();
                // Pairs are matched to disk states by tag; a pair whose tag matches no disk is
                // simply ignored.
                for (final Request.DisksPair pair : request.getDisksList()) {
                    final com.ralvidex.nbr.controller.physical.state.DiskState disk = state.getCurrentDisksState()
                            .values().stream().filter(val -> val.getTag() == pair.getTag()).findFirst().orElse(null);
                    if (null != disk && DiskState.DiffBaseAction.REBUILD == disk.getBaseAction())
                        rebuild.add(disk);
                }
                if (false == rebuild.isEmpty())
                    this.rebuildBase(ticket, state, request.getTarget(), rebuild);
                DifferentialBaseHelper.SyncUp(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
            }
            this.transfer(ticket, request, state);
        }

        // Reached both when the loop ends normally and when it breaks on an empty request.
        state.getStateInfo().finishedDataTransfer();
    }

    @Override
    public void commit(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        super.commit(ticket, state);

        state.getDisksState().clear();
        for (final DiskState disk : state.getCurrentDisksState().values()) {
            if (!disk.shouldSkip() && null != disk.getSourceCurrent()) {
                // The target base is checked and set before the disk is stored under its uuid, so
                // the stored state already holds the updated base.
                this.checkAndSetTargetBase(ticket, state, disk);
                state.setDiskState(disk.getUuid(), disk);
            }
        }
    }

    /**
     * Cleanup failures never propagate: any ActionException is logged and the recovery point is
     * reported obsolete instead.
     */
    public void cleanup(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        String cleanupRequestId = null;

        // With no current disks there is nothing to undo, so no request is sent and no recovery
        // point is reported.
        if (state.getCurrentDisksState().isEmpty())
            return;
        try {
            Request.Builder request = this.createBackupRequest((PhysicalJobTicket) ticket, (BackupState) state, true);
            if (0 == request.getDisksCount())
                return;
            // Left null if createBackupRequest throws, in which case the obsolete report receives
            // a null id.
            cleanupRequestId = request.getId();

            TransporterHostInfo transporterHostInfo = ticket.getSourceTransporter().getInfo();
            // The pending recovery point is reported before sending and its removal only after
            // send returns, so a failed send leaves it reported as obsolete instead.
            reportPendingRecoveryPointCreation(ticket, cleanupRequestId, transporterHostInfo, request);

            DataTransferSessionHandler handler = new DataTransferSessionHandler(request.getId(), (JobProgressListener) ticket.getProgress(), (ExecutionState)state);
            // A single connect attempt with short timeouts and no stop token, unlike the three
            // retries used by transfer.
            new RemoteConnection(ticket.getJob().getUuid(), handler).setConnectRetries(1)
                    .setWriteTimeout(60)
                    .setIdleTimeout(60)
                    .send(ticket.getSourceTransporter(), request, null);

            reportPendingRecoveryPointRemoval(ticket, cleanupRequestId);
        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, ignore);
            reportPendingRecoveryPointObsolete(ticket, cleanupRequestId);
        }
    }

    /**
     * The cleanup argument only changes the operation flags in the header; the disk pairs and
     * volume hints are built the same way.
     */
    private Request.Builder createBackupRequest(final PhysicalJobTicket ticket, final BackupState state, boolean cleanup) throws ActionException {
        final Request.Endpoint.Builder source = Request.Endpoint.newBuilder()
                .setRaw(Request.RawEndpoint.newBuilder().setFlags(PrimaryProtocolExtender.blockDeviceEndpoint()))
                .setBandwidthLimit(ticket.getSourceBandwidthLimit());
        final Request.Endpoint.Builder target = Request.Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildRepository(ticket.getTargetRepository()))
                .setBackup(Request.BackupInfo.newBuilder().setId(state.getBackupId()))
                .setBandwidthLimit(ticket.getTargetBandwidthLimit());

        // Starts from all skipped volumes, then adds snapshot volumes whose mapping says they are
        // not on a cluster disk.
        List<VolumeHint> snapshotsAndSkippedVolumes = new ArrayList<>(state.getSkippedVolumes());
        Map<String, VolumeMappingInfo> volumeMappingInfoMap = ticket.getBackupJob().getVolumeMapping();

        for (VolumeHint snapshot : state.getSnapshots()) {
            VolumeMappingInfo volumeInfo = volumeMappingInfoMap.get(snapshot.getId());

            if (!volumeInfo.getOnClusterDisk()) {
                snapshotsAndSkippedVolumes.add(snapshot);
            }
        }

        // Keyed by volume id so a volume spanning several disks in the same request is added once;
        // for example, a volume on disks tagged 1 and 2 yields a single hint.
        Map<String, VolumeHint> snapshotsAndSkippedVolumesOnCurrentDisksMap = new HashMap<>();
        Request.Builder request = this.transferRequest(PrimaryProtocolExtender.Command.BACKUP.getCode(), ticket, state, cleanup)
                .setSource(source)
                .setTarget(target);
        for (final Request.DisksPair pair : request.getDisksList()) {
            final com.ralvidex.nbr.controller.physical.state.DiskState disk = state.getCurrentDisksState().values()
                    .stream().filter(val -> val.getTag() == pair.getTag()).findFirst().orElse(null);
            if (null != disk) {
                for(VolumeHint volumeHint : snapshotsAndSkippedVolumes) {
                    VolumeMappingInfo volumeInfo = volumeMappingInfoMap.get(volumeHint.getId());

                    // Only hints for volumes residing on a disk in this request are kept, so each
                    // request carries only the volumes for its own disks.
                    if (!snapshotsAndSkippedVolumesOnCurrentDisksMap.containsKey(volumeHint.getId()) &&
                            volumeInfo.resideOnDisk(disk.getUuid())) {
                        snapshotsAndSkippedVolumesOnCurrentDisksMap.put(volumeHint.getId(), volumeHint);
                    }
                }
            }
        }

        // The hint order follows HashMap iteration, so it is not stable between runs.
        return request.setSource(source).setTarget(target).addAllVolumes(snapshotsAndSkippedVolumesOnCurrentDisksMap.values());
    }

    /**
     * Builds the fields shared by every transfer request: a unique id, the operation flags, the
     * data port range and the proxy list.
     */
    protected Request.Builder commonTransferHeader(final int command, final JobTicket ticket, final ExecutionState<?> state, boolean cleanup) throws ActionException {
        // The id joins the ticket uuid and the state's next call index; with uuid U and index 3
        // the id is "U-3", and later proxies are signed with this id.
        final Request.Builder request = Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(command);

        int flags = 0;

        // Exactly one operation mode is chosen, and cleanup takes priority over the tracking mode;
        // tracking mode NONE forces a full sync and DOUBLE_CHECK forces filtering.
        if (cleanup) {
            flags |= PrimaryProtocolExtender.cleanupOperationMode();
        } else if (DIFF_TRACKING_MODE.NONE == ticket.changesTrackingMode(state)) {
            flags |= PrimaryProtocolExtender.forceFullSyncOperationMode();
        } else if (DIFF_TRACKING_MODE.DOUBLE_CHECK == ticket.changesTrackingMode(state)) {
            flags |= PrimaryProtocolExtender.forceFilterOperationMode();
        } else {
            flags |= PrimaryProtocolExtender.normalOperationMode();
        }

        if(state.shouldReverseConnect())
            flags |= PrimaryProtocolExtender.reverseConnectFlag();

        // Storage-defined compression wins: target storage first, then source, and lookup errors
        // count as zero; only if both yield 0 is the user's level used.
        if (ticket.useDataCompression()) {
            int compressionFlags = 0;
            // Prefer the compression defined by the target, then the source repository
            try {
                compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getTargetBackupDataStorage());
            } catch (ActionException ignore) {
                // Ignore
            }
            if (0 == compressionFlags) {
                try {
                    compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getSourceBackupDataStorage());
                } catch (ActionException ignore) {
                    // Ignore
                }
            }
            if (0 == compressionFlags) {
                /*
                 * Neither repository defines compression, use the level selected by the user
                 */
                compressionFlags = PrimaryProtocolExtender.compressionFlag();
                // For example, with no storage compression and MEDIUM selected, the result is
                // compressionFlag() combined with 0x100.
                switch (ticket.getDataCompression()) {
                    case BEST:
                        compressionFlags |= 0x200;
                        break;
                    case MEDIUM:
                        compressionFlags |= 0x100;
                        break;
                    default:
                        compressionFlags |= 0;
                        break;
                }
            }
            flags |= compressionFlags;
        }
        // When compression is already on, the flags from above are kept; otherwise the target
        // storage's compression flags are added so that retained data keeps its format.
        if (ticket.shouldRetainCompression(state)) {
            flags |= PrimaryProtocolExtender.retainCompressionFlag();

            if (false == ticket.useDataCompression()) {
                int compressionFlags = 0;
                try {
                    compressionFlags = BackupProtocolUtils.compressionFlags(ticket.getTargetBackupDataStorage());
                } catch (ActionException ignore) {
                    // Ignore
                }
                flags |= compressionFlags;
            }
        }
        if (ticket.useDataEncryption()
            && (false == ticket.isSingleTransporter())) { //SingleTransport job not support encryption
            flags |= PrimaryProtocolExtender.encryptionFlag();
        }
        if (ticket.enableDebugLogging()) {
            flags |= PrimaryProtocolExtender.debugLogFlag();
        }
        if (ticket.shouldSkipSwap()) {
            flags |= PrimaryProtocolExtender.skipSwapFlag();
        }
        if (ticket.shouldSkipUnusedBlocks()) {
            flags |= PrimaryProtocolExtender.skipEmptySpace();
            if (ticket.shouldCheckSkipUnusedBlocks()) {
                flags |= PrimaryProtocolExtender.skipEmptySpaceCheck();
            }
        }
        if (ticket.isProfilingEnabled()) {
            flags |= PrimaryProtocolExtender.profilingFlag();
        }
        request.setFlags(flags);

        // In reverse-connect mode the data ports come from the target transporter, and the source
        // transporter is reached as a proxy.
        if(state.shouldReverseConnect()) {
            request.setDataPorts(Request.DataTrasnferPorts.newBuilder()
                    .setRangeStart(ticket.getTargetTransporter().getDataPortRangeStart())
                    .setRangeEnd(ticket.getTargetTransporter().getDataPortRangeEnd()));

            // The extra direct-connect proxy is added only when the target transporter is not
            // itself a proxy transporter, and it goes into the list before the source transporter
            // proxy.
            if(false == ticket.getTargetTransporter().getInfo().isProxyTransporter() && ticket.getSourceDirectConnectTransporter() != null ) {
                // Route through the source direct connect transporter as an additional proxy
                ProxyEndpoint.Builder proxy = null;
                // This proxy is signed with this fixed code instead of the request's command,
                // unlike the other proxies built here.
                int PROXY_CONNECT = 11;
                {
                    final Transporter tr = ticket.getSourceDirectConnectTransporter();
                    // A transporter without a key gets an unsigned proxy entry; the host, port,
                    // ports and limit are filled in either way.
                    if (null != tr.getKey()) {
                        proxy = ProtobufRequestUtils.signedProxy(request.getId(), PROXY_CONNECT, tr.getKey());
                    } else {
                        proxy = Request.ProxyEndpoint.newBuilder();
                    }
                    if (null != tr.getFingerprint()) {
                        proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
                    }
                    proxy.setHost(tr.getHost())
                            .setPort(tr.getPort())
                            .setDataPorts(Request.DataTrasnferPorts.newBuilder()
                                    .setRangeStart(tr.getDataPortRangeStart())
                                    .setRangeEnd(tr.getDataPortRangeEnd()))
                            .setBandwidthLimit(ticket.getProxyBandwidthLimit());
                    request.addProxy(proxy);
                }
            }

            final Transporter tr = ticket.getSourceTransporter();
            ProxyEndpoint.Builder proxy = null;
            if (null != tr.getKey()) {
                proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey());
            } else {
                proxy = Request.ProxyEndpoint.newBuilder();
            }
            if (null != tr.getFingerprint()) {
                proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
            }
            proxy.setHost(tr.getHost())
                    .setPort(tr.getPort())
                    .setDataPorts(Request.DataTrasnferPorts.newBuilder()
                            .setRangeStart(tr.getDataPortRangeStart())
                            .setRangeEnd(tr.getDataPortRangeEnd()))
                    .setBandwidthLimit(ticket.getProxyBandwidthLimit());
            request.addProxy(proxy);
        } else {
            request.setDataPorts(Request.DataTrasnferPorts.newBuilder()
                    .setRangeStart(ticket.getSourceTransporter().getDataPortRangeStart())
                    .setRangeEnd(ticket.getSourceTransporter().getDataPortRangeEnd()));

            final Transporter tr = ticket.getTargetTransporter();
            // The target is listed as a proxy only when its host string differs exactly from the
            // source host; on a shared host the request goes to the source alone.
            if (false == tr.getHost().equals(ticket.getSourceTransporter().getHost())) {
                ProxyEndpoint.Builder proxy = null;
                if (null != tr.getKey()) {
                    proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey());
                } else {
                    proxy = Request.ProxyEndpoint.newBuilder();
                }
                if (null != tr.getFingerprint()) {
                    proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
                }
                proxy.setHost(tr.getHost())
                        .setPort(tr.getPort())
                        .setDataPorts(Request.DataTrasnferPorts.newBuilder()
                                .setRangeStart(tr.getDataPortRangeStart())
                                .setRangeEnd(tr.getDataPortRangeEnd()))
                        .setBandwidthLimit(ticket.getProxyBandwidthLimit());
                request.addProxy(proxy);
            }
        }

        return request;
    }

    @Override
    protected void transfer(final JobTicket ticket, final Request.Builder request, final ExecutionState<?> state) throws ActionException {
        DataTransferSessionHandler handler = this.createDataTransferSessionHandler(ticket, request, state);
        try {
            // In reverse-connect mode the target transporter receives the request; otherwise the
            // source does.
            Transporter transporter = state.shouldReverseConnect() ? ticket.getTargetTransporter() : ticket.getSourceTransporter();
            // Proxy details from a physical backup job are copied onto the transporter info only
            // in forward mode and only when the job provides them.
            if (ticket.getJob() instanceof PhysicalBackupJob && !state.shouldReverseConnect()) {
                TransporterHostProxyInfo transporterHostProxyInfo
                        = ((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo();
                if (Objects.nonNull(transporterHostProxyInfo)) {
                    transporter.getInfo().setTransporterHostProxyInfo(transporterHostProxyInfo);
                }
            }
            // Three connect retries; the interval arguments work out to 60000 and 300000.
            new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3)
                    .setConnectRetryInterval(1000L * 60L, 1000L * 60L * 5L)
                    .setIdleTimeout(60 * 5)
                    .setSendCancel(true)
                    .send(transporter, request, ticket.getStopToken());
        } catch(ActionException ex) {
            // No fallback is tried for single-transporter jobs, when already in reverse-connect
            // mode, or once any data has been copied.
            if (ticket.isSingleTransporter() || state.shouldReverseConnect() || 0L != state.getStateInfo().getTotalCopied())
                throw ex;
            else if (false == ex.getReason().equals(ActionException.FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION)) {
                throw ex;
            } else {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Attempting reverse connection mode");
                // When either side is a proxy transporter, the request is first retried directly
                // to the target with the proxy list cleared.
                if (ticket.getSourceTransporter().getInfo().isProxyTransporter() || ticket.getTargetTransporter().getInfo().isProxyTransporter()) {
                    try {
                        request.clearProxy();
                        new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3)
                                .setConnectRetryInterval(1000L * 60L, 1000L * 60L * 5L)
                                .setIdleTimeout(60 * 5)
                                .setSendCancel(true)
                                .send(ticket.getTargetTransporter(), request, ticket.getStopToken());
                    } catch (ActionException secondaryEx) {
                        // A cross-tape issue switches the state to reverse connect even though
                        // this attempt failed, so later requests are built in that mode.
                        if (TapeUtils.isCrossTapeCausedIssue(secondaryEx)) {
                            state.setReverseConnect(true);
                        }

                        // Only another proxy-host failure leads to the third attempt; any other
                        // secondary failure is rethrown as is.
                        if (secondaryEx.getReason().equals(ActionException.FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION)) {
                            try {
                                this.patchForReverseConnect(ticket, request, state);
                                new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3)
                                        .setConnectRetryInterval(1000L * 60L, 1000L * 60L * 5L)
                                        .setIdleTimeout(60 * 5)
                                        .setSendCancel(true)
                                        .send(ticket.getTargetTransporter(), request, ticket.getStopToken());
                            } catch (ActionException thirdEx) {
                                // Here the secondary reason is known to be a proxy-host failure,
                                // so a failed third attempt rethrows the first exception.
                                if (secondaryEx.getReason().equals(ActionException.FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION)) {
                                    //Throw the original relevant exception if we can't connect with reverse connect in any way
                                    throw ex;
                                }
                                throw thirdEx;
                            }
                        } else {
                            throw secondaryEx;
                        }
                    }
                } else {
                    try {
                        // Without proxy transporters, the request is patched for reverse connect
                        // and sent straight to the target transporter.
                        this.patchForReverseConnect(ticket, request, state);
                        new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3)
                                .setConnectRetryInterval(1000L * 60L, 1000L * 60L * 5L)
                                .setIdleTimeout(60 * 5)
                                .setSendCancel(true)
                                .send(ticket.getTargetTransporter(), request, ticket.getStopToken());
                    } catch (ActionException secondaryEx) {
                        if(TapeUtils.isCrossTapeCausedIssue(secondaryEx)){
                            state.setReverseConnect(true);
                        }
                        // A repeated proxy-host failure rethrows the first exception, keeping the
                        // error from the original attempt.
                        if (secondaryEx.getReason().equals(ActionException.FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION)) {
                            throw ex;
                        }
                        throw secondaryEx;
                    }
                }
                // Reached only after a fallback send succeeds; later loop iterations then build
                // reverse-connect requests and skip this fallback.
                state.setReverseConnect(true);
            }
        }
        // Counts the cycle only when a send succeeded, since any failure above leaves the method
        // by throwing.
        state.getStateInfo().completedDataTransferCycle();
    }
}
