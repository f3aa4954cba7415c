package com.ralvidex.nbr.controller.proxmox.replication.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.plugins.proxmox.job.replication.backup.BackupReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.proxmox.execution.DataActionBase;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.ArrayList;

/**
 * Writes disks from the latest backup point to the block devices of the replica disks, and on cleanup sends a
 * cleanup request for the same disks.
 */
public class RecoverDisksAction extends DataActionBase implements IAction {

    @Override
    protected PrimaryProtocol.Request.DisksPair.Builder rebuildDiskPair(DiskState disk, int tag, byte[] preShareKey, ExecutionState<?> state) {
        PrimaryProtocol.Request.DisksPair.Builder pair = super.rebuildDiskPair(disk, tag, preShareKey, state);
        // Here the source path is the disk's current target path, because the data being rebuilt
        // already sits on the target side.
        com.ralvidex.nbr.controller.proxmox.state.DiskState volume = (com.ralvidex.nbr.controller.proxmox.state.DiskState) disk;
        pair.setSrcPath(null != volume.getTargetMount() ? volume.getTargetMount() : volume.getTargetCurrent());
        return pair;
    }

    /**
     * Builds a recover request that reads the backup object at its last savepoint and writes to a
     * raw block device endpoint; cleanup is passed on to transferRequest.
     */
    private PrimaryProtocol.Request.Builder replicateRequest(ProxmoxJobTicket ticket, ReplicationState state, boolean cleanup) throws ActionException {
        BackupReplicationJob replicateFromBackup = ticket.getReplicateFromBackupJob();
        PrimaryProtocol.Request.Endpoint.Builder source = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildRepository(replicateFromBackup.getSourceBackupRepository()))
                .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                        .setId(replicateFromBackup.getSourceBackupObject().getIdentifier())
                        // latest backup point
                        .addPoints(replicateFromBackup.getLastBackupSavepointUuid()))
                        .setBandwidthLimit(ticket.getSourceBandwidthLimit());
        PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder().setFlags(PrimaryProtocolExtender.blockDeviceEndpoint()))
                .setBandwidthLimit(ticket.getTargetBandwidthLimit());
        return transferRequest(PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, state, cleanup)
                .setSource(source)
                .setTarget(target);
    }

    private void doExecute(ProxmoxJobTicket ticket, ReplicationState state) throws ActionException {
        // Stays true only if every current disk is marked to skip; an empty disk map counts as
        // empty too.
        boolean isEmpty = true;
        BackupReplicationJob replicateFromBackup = ticket.getReplicateFromBackupJob();
        for (com.ralvidex.nbr.controller.proxmox.state.DiskState volume: state.getCurrentDisksState().values()) {
            if (false == volume.shouldSkip()) {
                isEmpty = false; break; }
        }
        if (isEmpty) {
            // EMPTY_DISKS_SET maps to SOURCE_DISK_MISSING in ProxmoxExtendedCallResultImpl.
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET).setEvent(ticket.getEvent().create(NotificationService.ID.empty));
        }
        int transferCycles = this.calculateTransferCycles(ticket, state);
        // Rebuilds bases only once, on a first run against an existing target VM;
        // setMappingCompleted stops a resumed run from rebuilding again.
        if (state.isFirstRun() && null != replicateFromBackup.getTargetVm() && !state.isMappingCompleted()) {
            // Rebuild cycles are added so progress covers the rebuild pass as well as the
            // transfer.
            state.getStateInfo().setDataTransferCycles(transferCycles + calculateRebuildCycles(ticket, state));
            this.rebuildBases(ticket, state,
                    PrimaryProtocol.Request.Endpoint.newBuilder().setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder()
                            .setFlags(PrimaryProtocolExtender.blockDeviceEndpoint())).build());
            // From here on, proprietary tracking is forced for the rebuilt bases.
            state.setMappingCompleted(); state.setForceProprietaryTracking();
        } else {
            if (transferCycles > 1) {
                state.getStateInfo().setDataTransferCycles(transferCycles);
            }
        }
        // Runs after the branch above, so the cycle count always ends up as transferCycles and the
        // rebuild total set above is replaced.
        state.getStateInfo().setDataTransferCycles(transferCycles);
        // Each pass builds a request from the disks still left to process and transfers it; an
        // empty request ends the loop so it cannot spin forever.
        while (state.hasCurrentDisksToProcess()) {
            PrimaryProtocol.Request.Builder request = this.replicateRequest(ticket, state, false);
            if (request.getDisksCount() == 0) {
                PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX,
                        "{0}:Empty set of disks, no more disks to precess on current run",
                        new Object[]{ticket.getUuid()});
                break;
            }
            // Diff bases are rebuilt and synced only while change tracking is enabled.
            if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                ArrayList<com.ralvidex.nbr.controller.proxmox.state.DiskState> rebuild = new ArrayList<>();
                for (PrimaryProtocol.Request.DisksPair pair : request.getDisksList()) {
                    // Matches disks by tag; a tag with no current disk gives null and is skipped.
                    com.ralvidex.nbr.controller.proxmox.state.DiskState disk =
                            state.getCurrentDisksState().values().stream()
                            .filter(val -> val.getTag() == pair.getTag()).findFirst().orElse(null);
                    if (null != disk && DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                        rebuild.add(disk); };
                }
                if (false == rebuild.isEmpty()) {
                    // Bases marked REBUILD are rebuilt on the request's target before SyncUp and
                    // the transfer use them.
                    this.rebuildBase(ticket, state, request.getTarget(), rebuild);
                }
                DifferentialBaseHelper.SyncUp(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
            }
            this.transfer(ticket, request, state);
        }
        // Marked finished even if the loop stopped early on an empty request.
        state.getStateInfo().finishedDataTransfer();
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            this.doExecute((ProxmoxJobTicket) ticket, (ReplicationState) state);
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                case INVALID_ARGUMENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.target())); break;
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        // With reverse connect the sides swap, so the failing transporter is the
                        // target instead of the source.
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(),
                                ex)));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(),
                                ex)));
                    } break;
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        // The proxy-host side is the reverse of the plain connection case: target
                        // normally, source under reverse connect.
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(),
                                ex)));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(),
                                ex)));
                    } break;
                case TRANSPORTER_SOURCE_OBJECT_IS_FULL:
                case TRANSPORTER_TARGET_OBJECT_IS_FULL:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex)); break;
                case TRANSPORTER_TARGET_HOST_CONNECTION:
                case TRANSPORTER_TARGET_HOST_AUTHENTICATION:
                case TRANSPORTER_TARGET_HOST_TIMEOUT:
                case TRANSPORTER_TARGET_HOST_LOST:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error11, ex, RoleHint.target(), ConnectionHint.transporterToHost())); break;
                case TRANSPORTER_TARGET_HOST_NOT_FOUND:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error81, ex, RoleHint.target())); break;
                case TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error82, ex, RoleHint.target())); break;
                case TRANSPORTER_TARGET_NOT_LICENSED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error91, ex, RoleHint.target())); break;
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.target()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                    } break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source())); break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source())); break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source())); break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source())); break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source())); break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source())); break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source())); break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source())); break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex)); break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source())); break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex)); break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source())); break;
                case TRANSPORTER_PROTOCOL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_INTERNAL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source())); break;
                case TRANSPORTER_DATA_TRANSFER_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex)); break;
                case TRANSPORTER_DISKLIB_ERROR:
                case TRANSPORTER_PROXY_DISKLIB_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error113, ex, RoleHint.target()));
                    // Disk library failures are the only ones here marked non-critical.
                    ex.setCritical(false); break;
                case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error130, ex, RoleHint.target())); break;
                case TRANSPORTER_TARGET_OBJECT_GENERIC:
                case TRANSPORTER_TARGET_OBJECT_OPEN:
                case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex)); break;
            }
            throw ex;
        }
    }

    /**
     * Makes each processed disk's current source the new base and stores only those disks, so
     * skipped disks and disks with no source are dropped from the saved state.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        super.commit(ticket, state);
        // Cleared first so disks from earlier runs do not stay in the saved state.
        state.getDisksState().clear();
        for (DiskState disk: state.getCurrentDisksState().values()) {
            if (false == disk.shouldSkip() &&  null != disk.getSourceCurrent()) {
                disk.setSourceBase(disk.getSourceCurrent());
                state.setDiskState(disk.getUuid(), disk);
            }
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Sends at most one cleanup request, and only if some disk uses or rebuilds a diff base;
        // the request itself covers all pending disks.
        for (DiskState disk: state.getCurrentDisksState().values()) {
            if (DiskState.DiffBaseAction.USE == disk.getBaseAction() ||
                DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                try {
                    PrimaryProtocol.Request.Builder request = this.replicateRequest((ProxmoxJobTicket) ticket, (ReplicationState) state, true);
                    if (request.getDisksCount() > 0) {
                        DataTransferSessionHandler handler = new DataTransferSessionHandler(request.getId(),
                                (JobProgressListener) null, (ExecutionState) state);
                        // One connection try and 60-unit write and idle timeouts keep cleanup
                        // short.
                        new RemoteConnection(ticket.getUuid(), handler)
                                .setConnectRetries(1).setWriteTimeout(60).setIdleTimeout(60)
                                .send(ticket.getSourceTransporter(), request, null);
                    }
                } catch (ActionException ignore) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, ignore);
                }
                break;
            }
        }
    }

}
