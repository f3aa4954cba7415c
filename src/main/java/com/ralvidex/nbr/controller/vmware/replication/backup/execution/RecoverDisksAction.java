/*
 * Replicates a VM's disks from a backup restore point onto a VMware target VM, acting as a data
 * action driven through a remote transporter. execute casts the ticket and state to their VMware
 * replication types and runs doExecute. doExecute rejects a disk set in which every disk is
 * skipped, records the progress cycle count, and on a first run with a target VM rebuilds the base
 * mapping once. It then loops, building RECOVER requests with replicateRequest and handing each to
 * transfer. commit rewrites the stored disk states from the processed ones, cleanup sends a single
 * cleanup-flagged request, and transfer failures are mapped to notification events by reason
 * before being rethrown.
 */
package com.ralvidex.nbr.controller.vmware.replication.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;

import java.util.ArrayList;

/**
 * Customises how disk pairs are built for a backup-to-VMware recovery and maps transporter failure
 * reasons to user-facing notifications; the transfer, signing and base-rebuild machinery comes
 * from DataActionBase.
 */
public class RecoverDisksAction extends DataActionBase {

    /**
     * Keeps everything the base class puts in a rebuild pair but overwrites the source path with
     * the disk's current target path, so the rebuild pair names the target-side disk as its source
     * instead of the backup disk.
     */
    @Override
    protected PrimaryProtocol.Request.DisksPair.Builder rebuildDiskPair( final DiskState disk,
                                                                         final int tag,   
                                                                         final byte[] preShareKey,
                                                                         final ExecutionState<?> state ) {
        return super.rebuildDiskPair(disk, tag, preShareKey, state)
                .setSrcPath(disk.getTargetCurrent());
    }

    /**
     * Builds the pair from scratch rather than from super, so every field the transporter needs
     * for a normal transfer must be set here.
     */
    @Override
    protected PrimaryProtocol.Request.DisksPair.Builder commonDiskPair( final DiskState disk,
                                                                        final int tag,
                                                                        final byte[] preShareKey,
                                                                        final ExecutionState<?> state ) {
        final PrimaryProtocol.Request.DisksPair.Builder pair = PrimaryProtocol.Request.DisksPair.newBuilder();

        // The tag is what doExecute later uses to find the DiskState belonging to each pair in a
        // request, so it must match the disk's own tag.
        pair.setId(disk.getBaseId());
        pair.setTag(tag);
        pair.setSrcPath(disk.getSourceCurrent());
        // The previous source, which commit stores as the source base after a successful run, is
        // sent as an alternate only when one exists; a first run has none.
        if ( null != disk.getSourceBase() ) {
            pair.setSrcAlternate(disk.getSourceBase());
        }
        pair.setDstPath(disk.getTargetCurrent());
        // Start sector comes from the disk's recorded next sector rather than always zero.
        pair.setSector(disk.getNextSector());

        // A capacity of zero leaves the field unset instead of sending 0.
        if ( 0 != disk.getCapacity() ) {
            pair.setCapacity(disk.getCapacity());
        }
        if (null != disk.getLabel()) {
            pair.setLabel(disk.getLabel());
        }

        // Signing happens after the path, sector, capacity and label fields are set but before
        // blockSectors is added below.
        signDisksPair(pair, preShareKey);

        // The block sector count is only sent when the state has a current block size; the value
        // sent is the state's current maximum block sectors, not the block size itself.
        if (state.getCurrentBlockSize() != null) {
            pair.setBlockSectors(state.getCurrentMaxBlockSectors());
        }

        return pair;
    }

    /**
     * Builds one RECOVER request: the source endpoint names the backup repository, the backup
     * object and a single restore point (the job's last backup savepoint), and the target endpoint
     * names the VMware host with its credentials and the VM reference held in the replication
     * state. doExecute calls it with cleanup false and cleanup calls it with true; the flag is
     * passed straight to transferRequest.
     */
    private PrimaryProtocol.Request.Builder replicateRequest( final VmwareJobTicket ticket,
                                                              final ReplicationState state,
                                                              final boolean cleanup ) throws ActionException {
        final BackupReplicationJob replicate = ticket.getReplicateFromBackupJob();

        final PrimaryProtocol.Request.Endpoint.Builder source = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildRepository(replicate.getSourceBackupRepository()))
                .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                            .setId(replicate.getSourceBackupObject().getIdentifier())
                            .addPoints(replicate.getLastBackupSavepointUuid()))
                .setBandwidthLimit(ticket.getSourceBandwidthLimit());

        // Hosts that are not vCenter get the skip-vMotion flag; the VDDK version flag for the
        // target host is then OR-ed in, so both bits can be present together.
        int flags = ticket.getVmwareTarget().isVc() ? 0 : PrimaryProtocolExtender.skipVMotionFlag();
        final String thumbprint = ticket.getVmwareTarget().getThumbprint();
        flags |= ticket.getVmwareTarget().getVddkVersionFlag(replicate.getTargetHostInfo());

        // Protobuf builder setters reject null, which is why a missing thumbprint is sent as an
        // empty string below.
        final PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
                .setVmware(PrimaryProtocol.Request.VMwareEndpoint.newBuilder()
                        .setHost(replicate.getTargetHostInfo().getHost())
                        .setPort(replicate.getTargetHostInfo().getPort())
                        .setUser(replicate.getTargetHostInfo().getUsername())
                        .setPassword(replicate.getTargetHostInfo().getPassword())
                        .setThumbprint(null != thumbprint ? thumbprint : "")
                        .setVm(state.getTargetVmMor())
                        .setFlags(flags))
                .setBandwidthLimit(ticket.getTargetBandwidthLimit());

        // transferRequest supplies the common request body such as id and disk pairs; source and
        // target endpoints are attached afterwards.
        return transferRequest(PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, state, cleanup)
                .setSource(source)
                .setTarget(target);
    }

    /**
     * Runs the transfer for one execution: validate the disk set, set the progress cycle count, do
     * the one-time base mapping if needed, then send requests until no disk is left or a request
     * comes back with no pairs.
     */
    private void doExecute( final VmwareJobTicket ticket,
                            final ReplicationState state ) throws ActionException {
        final BackupReplicationJob replicationFromBackup = ticket.getReplicateFromBackupJob();

        {
            // Stays true if the map is empty or every disk reports shouldSkip, which ends the
            // action with EMPTY_DISKS_SET and the empty notification; that reason is not remapped
            // by execute, so this event survives.
            boolean isEmpty = true;
            for (final com.ralvidex.nbr.controller.vmware.state.DiskState volume : state.getCurrentDisksState().values()) {
                if (false == volume.shouldSkip()) {
                    isEmpty = false;
                    break;
                }
            }
            if (isEmpty) {
                throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)
                        .setEvent(ticket.getEvent().create(NotificationService.ID.empty));
            }
        }


        // Computed once; all later cycle assignments in this method reuse this value.
        final int transferCycles = calculateTransferCycles(ticket, state);


        /* Run mapping for specific VM replications only if:
         * - start of data transferring
         * - a target VM is given
         * - mapping has not been completed yet
         * */
        if ( state.isFirstRun() &&
             null != replicationFromBackup.getTargetVm() &&
             ! state.isMappingCompleted() /* for stage retries after mapping pass */) {
            // Same flag rule as in replicateRequest: skip-vMotion only for non-vCenter hosts,
            // combined with the VDDK version flag below.
            int flags = ticket.getVmwareTarget().isVc() ? 0 : PrimaryProtocolExtender.skipVMotionFlag();

            // During the mapping pass the progress total includes the rebuild cycles, e.g. 3
            // transfer plus 2 rebuild cycles gives 5; the unconditional assignment after this
            // if/else then sets it back to the transfer count alone.
            state.getStateInfo().setDataTransferCycles(transferCycles +
                                                       calculateRebuildCycles(ticket, state));

            flags |= ticket.getVmwareTarget().getVddkVersionFlag(replicationFromBackup.getTargetHostInfo());
            final String thumbprint = ticket.getVmwareTarget().getThumbprint();

            // Unlike replicateRequest, the VM here is the identifier of the job's configured
            // target VM, not the VM reference stored in the replication state.
            rebuildBases(ticket, state,
                         PrimaryProtocol.Request.Endpoint.newBuilder()
                                 .setVmware(PrimaryProtocol.Request.VMwareEndpoint.newBuilder()
                                         .setHost(replicationFromBackup.getTargetHostInfo().getHost())
                                         .setPort(replicationFromBackup.getTargetHostInfo().getPort())
                                         .setUser(replicationFromBackup.getTargetHostInfo().getUsername())
                                         .setPassword(replicationFromBackup.getTargetHostInfo().getPassword())
                                         .setThumbprint(null != thumbprint ? thumbprint : "")
                                         .setVm(replicationFromBackup.getTargetVm().getIdentifier())
                                         .setFlags(flags))
                                 .build());
            // Marking mapping completed keeps a retried stage from running rebuildBases again,
            // since the condition above checks it; forced proprietary tracking is set in the same
            // step.
            state.setMappingCompleted();
            state.setForceProprietaryTracking();

        } else {
            // A count of 0 or 1 is not set here, but the assignment right after this branch sets
            // it anyway.
            if (transferCycles > 1) {
                state.getStateInfo().setDataTransferCycles(transferCycles);
            }
        }

        /* In case flow has jumped here directly - store more correct number of iterations/percentage */
        state.getStateInfo().setDataTransferCycles(transferCycles);

        // Each pass builds a fresh request from the current disk states, so progress recorded by
        // transfer decides what the next request contains.
        while (state.hasCurrentDisksToProcess()) {
            /* Build next chunk of data to transport to target */
            final PrimaryProtocol.Request.Builder request = replicateRequest(ticket, state, false);

            /* No more disks to process on this run */
            if (request.getDisksCount() == 0) {
                // The loop can end here even though hasCurrentDisksToProcess was true, when
                // replicateRequest produced no pairs.
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK,
                        "{0}: Empty set of disks, no more disks to precess on current run",
                        ticket.getUuid()
                );
                break;
            }

            // With change tracking active, disks whose base action is REBUILD are rebuilt against
            // this request's target endpoint, and the differential base is synced for the
            // request's pairs, both before the data transfer starts.
            if ( JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state) ) {
                final ArrayList<com.ralvidex.nbr.controller.vmware.state.DiskState> rebuild = new ArrayList<>();
                for ( final PrimaryProtocol.Request.DisksPair pair : request.getDisksList() ) {
                    // Matches a pair to its disk by tag with a linear scan per pair; a pair whose
                    // tag matches no disk yields null and is skipped.
                    final com.ralvidex.nbr.controller.vmware.state.DiskState disk = state.getCurrentDisksState().values().stream()
                                                                                       .filter(val -> val.getTag() == pair.getTag()).findFirst().orElse(null);
                    if ( null != disk && DiskState.DiffBaseAction.REBUILD == disk.getBaseAction() ) {
                        rebuild.add(disk);
                    }
                }

                // rebuildBase is only called when at least one disk in this request needs it;
                // SyncUp below runs regardless.
                if ( ! rebuild.isEmpty() ) {
                    rebuildBase(ticket, state,
                                request.getTarget(), rebuild);
                }

                DifferentialBaseHelper.SyncUp(ticket, state,
                                              ticket.getSourceTransporter(), request.getDisksList());
            }

            /* Stage complete request for transferring to target and run it */
            transfer(ticket, request, state);
        }

        // Reached both when no disks remain and on the empty-request break.
        state.getStateInfo().finishedDataTransfer();
    }

    /**
     * Casts fail with ClassCastException for non-VMware tickets or non-replication states; only
     * ActionException and VmwareActionException are handled, each attaching an event before being
     * rethrown.
     */
    public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmwareJobTicket) ticket, (ReplicationState) state);
        } catch ( final VmwareActionException ex ) {
            // Only the CONNECTION reason gets an event (error15, source role); any other VMware
            // reason is rethrown without one.
            switch ( ex.getVmwareReason() ) {
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex,
                                                         RoleHint.source()));
                    break;
            }

            throw ex;
        } catch ( final ActionException ex ) {
            // Each listed reason picks a notification id and, for most, a role hint naming the
            // side at fault; reasons not listed are rethrown with whatever event they already
            // carry.
            switch ( ex.getReason() ) {
                case INVALID_ARGUMENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex,
                                                         RoleHint.target()));
                    break;

                // For these source-side connection failures the event is novpn2 when the ticket
                // uses a direct-connect transporter and error13 otherwise, both with the source
                // role.
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    if (ticket.hasDirectConnectTransporter())
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex,
                                RoleHint.source()));
                    else
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                                RoleHint.source()));
                    break;

                // Same novpn2 or error13 choice as the connection cases above, but attributed to
                // the target role.
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                    if (ticket.hasDirectConnectTransporter())
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex,
                                RoleHint.target()));
                    else
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                                RoleHint.target()));
                    break;

                // Either side being full yields error28 with no role hint.
                case TRANSPORTER_SOURCE_OBJECT_IS_FULL:
                case TRANSPORTER_TARGET_OBJECT_IS_FULL:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
                    break;

                // All four target-host problems share error11 and add a hint that the failing link
                // is from transporter to host.
                case TRANSPORTER_TARGET_HOST_CONNECTION:
                case TRANSPORTER_TARGET_HOST_AUTHENTICATION:
                case TRANSPORTER_TARGET_HOST_TIMEOUT:
                case TRANSPORTER_TARGET_HOST_LOST:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error11, ex,
                                                         RoleHint.target(),
                                                         ConnectionHint.transporterToHost()));
                    break;

                case TRANSPORTER_TARGET_HOST_NOT_FOUND:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error81, ex,
                                                         RoleHint.target()));
                    break;
                case TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error82, ex,
                                                         RoleHint.target()));
                    break;
                case TRANSPORTER_TARGET_NOT_LICENSED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error91, ex,
                                                         RoleHint.target()));
                    break;

                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                    if (ticket.hasDirectConnectTransporter())
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex,
                                RoleHint.target()));
                    else
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                                RoleHint.target()));
                    break;

                // Invalid, corrupted and metadata repository problems share error52 on the source
                // side.
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex,
                                                         RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex,
                                                         RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex,
                                                         RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex,
                                                         RoleHint.source()));
                    break;

                // Permission and read-only problems share error6, the same id as the repository IO
                // case further down.
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex,
                                                         RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex,
                                                         RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex,
                                                         RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex,
                                                         RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex,
                                                         RoleHint.source()));
                    break;

                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                    break;

                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex,
                                                         RoleHint.source()));
                    break;

                // Internal, resource and protocol errors share error16 with the source role.
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex,
                                                         RoleHint.source()));
                    break;

                case TRANSPORTER_DATA_TRANSFER_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
                    break;

                // These are the only reasons where criticality is changed; the exception is still
                // rethrown below.
                case TRANSPORTER_DISKLIB_ERROR:
                case TRANSPORTER_PROXY_DISKLIB_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error113, ex,
                                                         RoleHint.target()));
                    /* Disk library errors are not marked as critical */
                    ex.setCritical(false);
                    break;

                case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error130, ex,
                                                         RoleHint.target()));
                    break;

                // Generic and open failures on the target object share error17 with no role hint,
                // as do the two cases that follow.
                case TRANSPORTER_TARGET_OBJECT_GENERIC:
                case TRANSPORTER_TARGET_OBJECT_OPEN:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;

                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                    break;
            }

            throw ex;
        }
    }

    /**
     * After the base commit, the stored disk map is rebuilt from the current run: skipped disks
     * and disks without a current source are dropped, and each kept disk's current source becomes
     * its base, which commonDiskPair then sends as the alternate source on the next run.
     */
    @Override
    public void commit(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        super.commit(ticket, state);

        /* Clear stored disks */
        state.getDisksState().clear();
        /* Store processed disks back, with their current source as the new base */
        for ( final DiskState disk : state.getCurrentDisksState().values() ) {
            if ( false == disk.shouldSkip() && null != disk.getSourceCurrent() ) {
                disk.setSourceBase(disk.getSourceCurrent());

                state.setDiskState(disk.getUuid(), disk);
            }
        }

    }

    /**
     * Sends one cleanup request to the source transporter, and only when the request has disk
     * pairs; the session handler gets no progress listener, the connection allows a single connect
     * retry with write and idle timeouts of 60, and any ActionException is logged at debug level
     * and swallowed, so a failed cleanup never fails the job.
     */
    public void cleanup(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        try {
            final PrimaryProtocol.Request.Builder request = replicateRequest( (VmwareJobTicket) ticket,
                                                                              (ReplicationState) state,
                                                                              true);

            if ( request.getDisksCount() > 0 ) {
                final DataTransferSessionHandler handler = new DataTransferSessionHandler(
                        request.getId(),
                        (JobProgressListener) null,
                        state);

                new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(1).setWriteTimeout(60).setIdleTimeout(60)
                        .send(ticket.getSourceTransporter(),
                              request,
                              null);
            }
        } catch ( final ActionException ignore ) {
            // Swallowing here means cleanup errors only appear in the transporter debug log.
            PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, ignore);
        }
    }
}
