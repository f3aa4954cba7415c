/*
 * Runs the disk replication step of a Proxmox job. It first checks that at least one current disk
 * is not skipped and prepares change tracking. On a first run against an existing target VM it
 * rebuilds the target bases, then loops: it builds REPLICATE requests and transfers them until no
 * current disks remain. rebuildDiskPair overrides a base-class hook that builds one signed disk
 * pair. execute turns failure reasons into notification events before rethrowing, commit stores
 * the processed disk states, and cleanup sends at most one cleanup request when a disk uses or
 * rebuilds a differential base.
 */
package com.ralvidex.nbr.controller.proxmox.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.execution.DataActionBase;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.DisksPair.Builder;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.ArrayList;

public class SynchronizeDisksAction extends DataActionBase implements IAction {
    /**
     * Both flags start false and are read only in rebuildDiskPair; while linkBase is false, no
     * alternate destination and no merge flag are ever set, whatever mergeBase holds.
     */
    private boolean linkBase = false;
    private boolean mergeBase = false;

    /**
     * Builds one disk pair from a disk's state: the id from the base id, the given tag, paths, an
     * optional alternate base with its merge flag, the start sector, capacity, label and block
     * size, then signs it with the state's pre-shared key. The disk is cast to the Proxmox disk
     * state, so any other subtype throws ClassCastException.
     */
    @Override
    protected Builder rebuildDiskPair(DiskState disk, int tag, ExecutionState<?> state) {
        Builder pair = Request.DisksPair.newBuilder();
        pair.setId(disk.getBaseId());
        pair.setTag(tag);
        // A mount path wins over the current path; a disk with both a source mount and a
        // sourceCurrent gets the mount as srcPath, and the same rule holds for the destination
        // below.
        if (null != ((com.ralvidex.nbr.controller.proxmox.state.DiskState) disk).getSourceMount()) {
            pair.setSrcPath(((com.ralvidex.nbr.controller.proxmox.state.DiskState) disk).getSourceMount());
        } else {
            pair.setSrcPath(disk.getSourceCurrent());
        }
        if (null != ((com.ralvidex.nbr.controller.proxmox.state.DiskState) disk).getTargetMount()) {
            pair.setDstPath(((com.ralvidex.nbr.controller.proxmox.state.DiskState) disk).getTargetMount());
        } else {
            pair.setDstPath(disk.getTargetCurrent());
        }
        // flags stays 0 unless linkBase is on and the target base is non-null and non-empty; only
        // then can mergeBase add the merge-parent flag.
        int flags = 0;
        if (linkBase && null != disk.getTargetBase() && false == disk.getTargetBase().isEmpty()) {
            pair.setDstAlternate(disk.getTargetBase());
            if (mergeBase) {
                flags |= PrimaryProtocolExtender.diskMergeParentFlag();
            }
        }
        pair.setFlagsPort(flags);
        pair.setSector(disk.getNextSector());
        // A capacity of 0 is left unset rather than sent as zero.
        if (0 != disk.getCapacity()) {
            pair.setCapacity(disk.getCapacity());
        }
        if (null != disk.getLabel()) {
            pair.setLabel(disk.getLabel());
        }
        // The check is on the current block size, but the value sent is the current maximum block
        // sectors.
        if (null != state.getCurrentBlockSize()) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors());
        }
        // The pair is signed only after every field above has been set.
        super.signDisksPair(pair, pairPreShareKey(state));
        return pair;
    }

    /**
     * Wraps transferRequest with the REPLICATE code and raw block-device endpoints on both sides,
     * each with its own bandwidth limit; cleanup is passed straight through. Only the source adds
     * the align-to-block flag, and only under DOUBLE_CHECK tracking: DOUBLE_CHECK gives
     * alignToBlock | blockDevice, while every other mode gives blockDevice alone.
     */
    private Request.Builder replicateRequest(ProxmoxJobTicket ticket, ReplicationState state, boolean cleanup) throws ActionException {
        return transferRequest(PrimaryProtocolExtender.Command.REPLICATE.getCode(), ticket, state, cleanup).setSource(Request.Endpoint.newBuilder()
                .setRaw(Request.RawEndpoint.newBuilder()
                        .setFlags((ticket.changesTrackingMode(state) == DIFF_TRACKING_MODE.DOUBLE_CHECK
                                ? PrimaryProtocolExtender.alignToBlockFlag() : 0) | PrimaryProtocolExtender.blockDeviceEndpoint()))
                .setBandwidthLimit(ticket.getSourceBandwidthLimit())
        ).setTarget(Request.Endpoint.newBuilder()
                .setRaw(Request.RawEndpoint.newBuilder()
                        .setFlags(PrimaryProtocolExtender.blockDeviceEndpoint()))
                .setBandwidthLimit(ticket.getTargetBandwidthLimit())
        );
    }

    private void doExecute(ProxmoxJobTicket ticket, ReplicationState state) throws ActionException {
        VmReplicationJob replicate = ticket.getReplicationJob();
        // isEmpty stays true only if every current disk should be skipped; an empty disk map also
        // counts as empty.
        boolean isEmpty = true;
        for (com.ralvidex.nbr.controller.proxmox.state.DiskState volume : state.getCurrentDisksState().values()) {
            if (false == volume.shouldSkip()) {
                isEmpty = false;
                break;
            }
        }
        // Fails fast with EMPTY_DISKS_SET and an empty-set notification, before any tracking,
        // rebuild or transfer work starts.
        if (isEmpty) {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET).setEvent(
                    ticket.getEvent().create(NotificationService.ID.empty)
            );
        }
        prepareCbt(ticket, state, PrimaryProtocolExtender.Command.REPLICATE.getCode());
        // The cycle count is taken after CBT preparation and before the first-run branch, which
        // adds rebuild cycles to it.
        int transferCycles = calculateTransferCycles(ticket, state);
        // On a first run with a target VM whose mapping is not done, bases are rebuilt first, and
        // the reported cycles include them: 2 transfer cycles plus 3 rebuild cycles reports 5.
        // Marking the mapping completed keeps later runs out of this branch, and proprietary
        // tracking is then forced.
        if (state.isFirstRun() && null != replicate.getTargetVm() && !state.isMappingCompleted()) {
            state.getStateInfo().setDataTransferCycles(transferCycles + calculateRebuildCycles(ticket, state));
            rebuildBases(ticket, state, Request.Endpoint.newBuilder().setRaw(
                    Request.RawEndpoint.newBuilder().setFlags(PrimaryProtocolExtender.blockDeviceEndpoint())
            ).build());
            state.setMappingCompleted();
            state.setForceProprietaryTracking();
        } else if (transferCycles > 1) {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }
        // Each pass builds a request from the disks still pending. If pending disks yield no
        // pairs, the zero-count check below ends the loop instead of spinning on an empty request.
        while (state.hasCurrentDisksToProcess()) {
            Request.Builder request = replicateRequest(ticket, state, false);
            if (request.getDisksCount() == 0) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of disks, no more disks to precess on current run");
                break;
            }
            // With change tracking on, disks in this request whose base action is REBUILD get
            // their base rebuilt on the request's target before the differential base is synced
            // and data moves. Pairs are matched to disks by tag, and the first match wins; a pair
            // whose tag matches no disk is ignored.
            if (DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                ArrayList<com.ralvidex.nbr.controller.proxmox.state.DiskState> rebuild = new ArrayList<>();
                for (Request.DisksPair pair : request.getDisksList()) {
                    com.ralvidex.nbr.controller.proxmox.state.DiskState disk = state.getCurrentDisksState().values()
                                                                                                                                    .stream()
                                                                                                                                    .filter(val -> val.getTag() == pair.getTag())
                                                                                                                                    .findFirst()
                                                                                                                                    .orElse(null);
                    if (null != disk && DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                        rebuild.add(disk);
                    }
                }
                if (false == rebuild.isEmpty()) {
                    rebuildBase(ticket, state, request.getTarget(), rebuild);
                }
                DifferentialBaseHelper.SyncUp(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
            }
            transfer(ticket, request, state);
        }
        // Reached only when the loop ends without an exception; any failure above skips marking
        // the transfer finished.
        state.getStateInfo().finishedDataTransfer();
    }

    /**
     * Runs doExecute and, on failure, attaches a notification event chosen by the reason, then
     * rethrows the same exception object. The casts require a Proxmox ticket and a replication
     * state.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((ProxmoxJobTicket) ticket, (ReplicationState) state);
        } catch (ProxmoxActionException ex) {
            // Only the three tracking-related reasons get an event here; any other Proxmox reason
            // is rethrown with whatever event it already carries.
            switch (ex.getProxmoxReason()) {
                case CBT_FAILED:
                case DIRTY_BITMAP_EXPORT_FAILED:
                case CBT_FILE_CREATION_FAILED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error122, ex, LocalizedStringHint.of("notification.hint.proxmox.cbt")));
            }
            throw ex;
        } catch (ActionException ex) {
            // Reasons not listed match no case and are rethrown unchanged.
            switch (ex.getReason()) {
                case INVALID_ARGUMENT:
                    // The exception's hint is cast to RoleHint, so an INVALID_ARGUMENT carrying
                    // another hint type fails with ClassCastException.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, (RoleHint) ex.getHint()));
                    break;
                case TRANSPORTER_TARGET_OBJECT_IS_FULL:
                case TRANSPORTER_SOURCE_OBJECT_IS_FULL:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
                    break;
                case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error130, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error130, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
                case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
                case TRANSPORTER_TARGET_OBJECT_OPEN:
                case TRANSPORTER_TARGET_OBJECT_GENERIC:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
                case TRANSPORTER_SOURCE_OBJECT_GENERIC:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;
                case TRANSPORTER_SOURCE_OBJECT_OPEN:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error165, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_TARGET_HOST_TIMEOUT:
                case TRANSPORTER_TARGET_HOST_LOST:
                case TRANSPORTER_TARGET_HOST_AUTHENTICATION:
                case TRANSPORTER_TARGET_HOST_CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error11, ex, RoleHint.target(),
                            ConnectionHint.transporterToHost()));
                    break;
                case TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error82, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_TARGET_HOST_NOT_FOUND:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error81, ex, RoleHint.target()));
                    break;
                case TRANSPORTER_SOURCE_SECONDARY_HOST_NOT_FOUND:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error82, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_SOURCE_HOST_TIMEOUT:
                case TRANSPORTER_SOURCE_HOST_LOST:
                case TRANSPORTER_SOURCE_HOST_AUTHENTICATION:
                case TRANSPORTER_SOURCE_HOST_CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error11, ex, RoleHint.source(),
                            ConnectionHint.transporterToHost()));
                    break;
                case TRANSPORTER_SOURCE_HOST_NOT_FOUND:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error81, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_SOURCE_NOT_LICENSED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error91, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_TARGET_NOT_LICENSED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error91, ex, RoleHint.target()));
                    break;
                case HOST_NO_FREE_SPACE_FOR_LOCATION:
                    // The hint carries the overlay folder path taken from the replication state.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error398, ex, new StringHint(((ReplicationState) state).detectOverlayFolderPath())));
                    break;
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                    // A direct-connect transporter selects novpn12, otherwise error13; the proxy
                    // and connection cases below use the same split.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, RoleHint.target()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                    }
                    break;
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        // For proxy connection failures the starting role is source under reverse
                        // connect and target otherwise, then refined by detectTransporterRoleHint.
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    }
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_DATA_TRANSFER_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
                    break;
                case TRANSPORTER_DISKLIB_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error113, ex, RoleHint.source()));
                    // Disk library errors are marked non-critical here and in the proxy variant
                    // below, unlike every other reason in this switch.
                    ex.setCritical(false);
                    break;
                case TRANSPORTER_PROXY_DISKLIB_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error113, ex, RoleHint.target()));
                    ex.setCritical(false);
                    break;
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                case TRANSPORTER_CONNECTION_REFUSED:
                case INVALID_ADDRESS:
                    // Plain connection failures use the opposite mapping to the proxy case: target
                    // under reverse connect and source otherwise.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    }
                    break;
            }
            throw ex;
        }
    }

    /**
     * After the base commit, replaces the stored disk set with the current disks that are not
     * skipped and have a source path, keyed by uuid. Clearing first drops any disk that was absent
     * or skipped in this run.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        super.commit(ticket, state);
        state.getDisksState().clear();
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (false == disk.shouldSkip() && null != disk.getSourceCurrent()) {
                state.setDiskState(disk.getUuid(), disk);
            }
        }
    }

    /**
     * Sends one cleanup request, built with cleanup set to true, when any current disk uses or
     * rebuilds a differential base; with no such disk, nothing is sent.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (DiskState.DiffBaseAction.USE == disk.getBaseAction() || DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                try {
                    Request.Builder request = replicateRequest((ProxmoxJobTicket) ticket, (ReplicationState) state, true);
                    // A request with no disk pairs is not sent.
                    if (request.getDisksCount() > 0) {
                        // The handler gets no progress listener. The connection retries once with
                        // write and idle timeouts of 60, so cleanup cannot stall on long waits.
                        DataTransferSessionHandler handler = new DataTransferSessionHandler(request.getId(), (JobProgressListener) null, (ExecutionState) state);
                        RemoteConnection connection = new RemoteConnection(ticket.getUuid(), handler);
                        connection.setConnectRetries(1).setWriteTimeout(60).setIdleTimeout(60).send(getTransporter(ticket, state), request, null);
                    }
                } catch (ActionException ignore) {
                    // An ActionException from building or sending the request is only logged at
                    // debug level, so cleanup never fails the job for it, and the loop still
                    // breaks below.
                    PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, ignore);
                }
                // A single cleanup request covers all disks
                break;
            }
        }
    }
}
