package com.ralvidex.nbr.controller.proxmox.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.backup.state.BackupState;
import com.ralvidex.nbr.controller.proxmox.execution.DataActionBase;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.ArrayList;

/**
 * Backup-data action for Proxmox VM disks. The disks are read as block devices (the NBD exports
 * of the snapshot overlays, or the volumes themselves) and written to the target repository.
 * Hypervisor change tracking comes from the dirty bitmaps of the previous run.
 */
public class SynchronizeDisksAction extends DataActionBase implements IAction {

    /**
     * Set by doExecute for stream and tape targets and read by commonDiskPair, so they are set
     * before the first request is built.
     */
    private boolean linkBase = false;
    private boolean mergeBase = false;

    /**
     * For stream and tape targets each disk also names its target base, merged into the new one
     * for a synthetic full backup.
     */
    @Override
    protected Request.DisksPair.Builder commonDiskPair(DiskState disk, int tag, ExecutionState<?> state) {
        Request.DisksPair.Builder pair = super.commonDiskPair(disk, tag, state);
        if (this.linkBase && null != disk.getTargetBase() && false == disk.getTargetBase().isEmpty()) {
            pair.setDstAlternate(disk.getTargetBase());
            if (this.mergeBase) {
                pair.setFlagsPort(pair.getFlagsPort() | PrimaryProtocolExtender.diskMergeParentFlag());
            }
        }
        return pair;
    }

    /**
     * The source reads the disks as block devices, aligned to blocks in DOUBLE_CHECK tracking
     * mode. cleanup() uses the same builder with cleanup set.
     */
    private Request.Builder buildBackupRequest(ProxmoxJobTicket ticket, BackupState state, boolean cleanup) throws ActionException {
        int flags = PrimaryProtocolExtender.blockDeviceEndpoint();
        if (ticket.changesTrackingMode(state) == JobConstants.DIFF_TRACKING_MODE.DOUBLE_CHECK) {
            flags |= PrimaryProtocolExtender.alignToBlockFlag();
        }
        return transferRequest(PrimaryProtocolExtender.Command.BACKUP.getCode(), ticket, state, cleanup)
                .setSource(Request.Endpoint.newBuilder()
                        .setRaw(Request.RawEndpoint.newBuilder().setFlags(flags))
                        .setBandwidthLimit(ticket.getSourceBandwidthLimit())
                )
                .setTarget(Request.Endpoint.newBuilder()
                        .setRepository(BackupProtocolUtils.buildRepository(ticket.getTargetRepository()))
                        .setBackup(Request.BackupInfo.newBuilder().setId(state.getBackupId()))
                        .setBandwidthLimit(ticket.getTargetBandwidthLimit())
                );
    }

    private void doExecute(ProxmoxJobTicket ticket, BackupState state) throws ActionException {
        VmBackupJob backup = ticket.getBackupJob();

        if (ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository()) {
            this.linkBase = true;
            this.mergeBase = ticket.isFullWithBackupMerge();
        }

        // Fails when there are no disks or every disk is skipped.
        boolean isEmpty = true;
        for (com.ralvidex.nbr.controller.proxmox.state.DiskState disk : state.getCurrentDisksState().values()) {
            if (false == disk.shouldSkip()) {
                isEmpty = false;
                break;
            }
        }
        if (isEmpty) {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)
                    .setEvent(ticket.getEvent().create(NotificationService.ID.empty));
        }

        prepareCbt(ticket, state, PrimaryProtocolExtender.Command.BACKUP.getCode());
        // On a first run into an existing backup object the bases are rebuilt from the rollback
        // point once; the changed regions then have no reference in that backup, so proprietary
        // tracking is forced.
        int transferCycles = calculateTransferCycles(ticket, state);
        if (state.isFirstRun() && null != backup.getTargetBackupObject() && !state.isMappingCompleted() && !ticket.forceFullActiveBackup(state)) {
            state.getStateInfo().setDataTransferCycles(transferCycles + calculateRebuildCycles(ticket, state));
            rebuildBases(ticket, state, Request.Endpoint.newBuilder()
                    .setRepository(BackupProtocolUtils.buildRepository(backup.getTargetBackupRepository()))
                    .setBackup(Request.BackupInfo.newBuilder().setId(backup.getTargetBackupObject().getIdentifier()).addPoints(state.getRollbackPoint()))
                    .build()
            );
            state.setMappingCompleted();
            state.setForceProprietaryTracking();
        } else if (transferCycles > 1) {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }

        // Each pass sends the disks still pending; an empty request ends the loop.
        while (state.hasCurrentDisksToProcess()) {
            Request.Builder request = buildBackupRequest(ticket, state, false);
            if (0 == request.getDisksCount()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of disks, no more disks to precess on current run");
                break;
            }

            // Bases marked for rebuild are rebuilt, and the change tracking files are sent, before
            // any data moves.
            if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
                ArrayList<DiskState> rebuild = new ArrayList<>();
                for (Request.DisksPair pair : request.getDisksList()) {
                    DiskState disk = state.getCurrentDisksState().values().stream()
                            .filter(val -> val.getTag() == pair.getTag())
                            .findFirst().orElse(null);
                    if (null != disk && DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                        rebuild.add(disk);
                    }
                }
                if (!rebuild.isEmpty()) {
                    rebuildBase(ticket, state, request.getTarget(), rebuild);
                }
                DifferentialBaseHelper.SyncUp(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
            }

            transfer(ticket, request, state);
        }
        state.getStateInfo().finishedDataTransfer();
    }

    /**
     * Attaches the notification event that matches the failure and rethrows the same exception.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((ProxmoxJobTicket) ticket, (BackupState) state);
        } catch (ProxmoxActionException ex) {
            // Only the change-tracking failures get the CBT hint; other Proxmox reasons are
            // rethrown unchanged.
            switch (ex.getProxmoxReason()) {
                case CBT_FAILED:
                case DIRTY_BITMAP_EXPORT_FAILED:
                case CBT_FILE_CREATION_FAILED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error122, ex, LocalizedStringHint.of("notification.hint.proxmox.cbt")));
                    break;
                default:
                    break;
            }
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
                    }
                    break;
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
                    }
                    break;
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, RoleHint.target()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
                    }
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
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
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
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_DATA_TRANSFER_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
                    break;
                case TRANSPORTER_DISKLIB_ERROR:
                case TRANSPORTER_PROXY_DISKLIB_ERROR:
                case TRANSPORTER_SOURCE_OBJECT_GENERIC:
                case TRANSPORTER_SOURCE_OBJECT_OPEN:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;
                case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error130, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;
                default:
                    break;
            }
            throw ex;
        }
    }

    /**
     * After the base commit the saved disk states are replaced by the current disks that were
     * backed up.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        super.commit(ticket, state);


        state.getDisksState().clear();
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (false == disk.shouldSkip() && null != disk.getSourceCurrent()) {
                checkAndSetTargetBase(ticket, state, disk);
                state.setDiskState(disk.getUuid(), disk);
            }
        }
    }

    /**
     * Sends a cleanup request for the pending recovery point; a failure is only logged.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        String cleanupRequestId = null;
        if (false == state.getCurrentDisksState().isEmpty()) {
            try {
                Request.Builder request = buildBackupRequest((ProxmoxJobTicket) ticket, (BackupState) state, true);
                if (request.getDisksCount() > 0) {
                    cleanupRequestId = request.getId();
                    reportPendingRecoveryPointCreation(ticket, cleanupRequestId, ticket.getSourceTransporter(), request);

                    DataTransferSessionHandler handler = new DataTransferSessionHandler(request.getId(), (JobProgressListener) null, state);
                    new RemoteConnection(ticket.getUuid(), handler)
                            .setConnectRetries(1)
                            .setWriteTimeout(60)
                            .setIdleTimeout(60)
                            .send(ticket.getSourceTransporter(), request, null);

                    reportPendingRecoveryPointRemoval(ticket, cleanupRequestId);
                }
            } catch (ActionException ignore) {
                PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, ignore);
                reportPendingRecoveryPointObsolete(ticket, cleanupRequestId);
            }
        }

    }
}
