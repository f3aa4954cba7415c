/*
 * Restores disk data from a backup savepoint by building RECOVER transfer requests and sending
 * them until the recovery state has no more disks to process. execute casts the generic ticket and
 * state to their recovery types and runs that loop. On an ActionException it attaches a
 * notification event chosen by failure reason, usually tagged with a source or target role hint,
 * and then rethrows. Each request reads from the job's source repository, backup object and
 * savepoint and writes to a raw block-device endpoint, with a separate bandwidth limit for each
 * side. The cycle count is stored only when above one, and the transfer is marked finished only
 * when the loop exits without throwing.
 */
package com.ralvidex.nbr.controller.nutanix.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.BackupRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class RecoverDisksAction extends DataActionBase {

    /**
     * Requires at least one current disk; an empty set fails at once with EMPTY_DISKS_SET and the
     * ID.empty event, before any cycle count or transfer is recorded.
     */
    private void doExecute(NutanixJobTicket ticket, RecoveryState state) throws ActionException {
        if (state.getCurrentDisksState().isEmpty()) {
            throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)
                .setEvent(ticket.getEvent().create(ID.empty));
        }

        int cycles = calculateTransferCycles(ticket, state);

        // A count of 1 (or less) is not written, so the state keeps whatever value it already
        // held; only multi-cycle runs record a count, for example 3.
        if (cycles > 1) {
            state.getStateInfo().setDataTransferCycles(cycles);
        }

        // Each pass builds a fresh request from the current state and sends it; the loop depends
        // on transfer advancing the state so that hasCurrentDisksToProcess eventually returns
        // false.
        while (state.hasCurrentDisksToProcess()) {
            PrimaryProtocol.Request.Builder request = buildRequest(ticket, state);

            // Stops the loop even while the state still reports disks to process, so a request
            // with zero disks is never sent.
            if (0 == request.getDisksCount()) {
                PluginInfoService.getService().debug(
                    PluginInfoService.Component.GENERAL,
                    "Empty set of disks, no more disks to precess on current run"
                );
                break;
            }

            transfer(ticket, request, state);
        }

        // Reached only when the loop exits normally; an exception from buildRequest or transfer
        // skips this mark.
        state.getStateInfo().finishedDataTransfer();
    }

    /**
     * Adds source and target endpoints to the base request that transferRequest builds for the
     * RECOVER command.
     */
    private PrimaryProtocol.Request.Builder buildRequest(NutanixJobTicket ticket, RecoveryState state)
    throws ActionException {
        BackupRecoveryJob recover = ticket.getBackupRecoveryJob();

        // The source names exactly one savepoint, so each request restores from that single point.
        // The target is a raw endpoint whose flags OR together the block-device and SCSI-rescan
        // bits.
        return this.transferRequest(PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, state, false)
            .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRepository(BackupProtocolUtils.buildRepository(recover.getSourceBackupRepository()))
                .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                    .setId(recover.getSourceBackupObject().getIdentifier())
                    .addPoints(recover.getSourceSavepointIdentifier()))
                .setBandwidthLimit(ticket.getSourceBandwidthLimit()))
            .setTarget(PrimaryProtocol.Request.Endpoint.newBuilder()
                .setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder()
                    .setFlags(
                        PrimaryProtocolExtender.blockDeviceEndpoint()
                        | PrimaryProtocolExtender.rescanSCSIFlag()
                    )
                )
                .setBandwidthLimit(ticket.getTargetBandwidthLimit()));
    }

    /**
     * The casts throw ClassCastException if the ticket or state are not the recovery types, and
     * that exception skips the event mapping below.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((NutanixJobTicket) ticket, (RecoveryState) state);
        } catch (ActionException e) {
            // Reasons that are not listed keep whatever event the exception already carries; every
            // branch falls through to the rethrow at the end.
            switch (e.getReason()) {
                case TRANSPORTER_SOURCE_OBJECT_IS_FULL:
                case TRANSPORTER_TARGET_OBJECT_IS_FULL:
                    e.setEvent(ticket.getEvent().create(ID.error28, e));
                    break;
                case TRANSPORTER_TARGET_HOST_CONNECTION:
                case TRANSPORTER_TARGET_HOST_AUTHENTICATION:
                case TRANSPORTER_TARGET_HOST_TIMEOUT:
                case TRANSPORTER_TARGET_HOST_LOST:
                    e.setEvent(ticket.getEvent().create(ID.error11, e, RoleHint.target(), ConnectionHint.transporterToHost()));
                    break;
                case TRANSPORTER_TARGET_HOST_NOT_FOUND:
                    e.setEvent(ticket.getEvent().create(ID.error81, e, RoleHint.target()));
                    break;
                case TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND:
                    e.setEvent(ticket.getEvent().create(ID.error82, e, RoleHint.target()));
                    break;
                case TRANSPORTER_TARGET_NOT_LICENSED:
                    e.setEvent(ticket.getEvent().create(ID.error91, e, RoleHint.target()));
                    break;
                case TRANSPORTER_CONNECTION:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                    // Direct-connect transporters report novpn2 and the others report error13. The
                    // role hint is target under reverse connect and source otherwise, and
                    // detectTransporterRoleHint also receives the exception.
                    if (ticket.hasDirectConnectTransporter()) {
                        e.setEvent(ticket.getEvent().create(ID.novpn2, e,
                            ticket.detectTransporterRoleHint(
                                state.shouldReverseConnect()
                                    ? RoleHint.target()
                                    : RoleHint.source()
                                ,
                                e
                            )
                        ));
                    } else {
                        e.setEvent(ticket.getEvent().create(ID.error13, e,
                            ticket.detectTransporterRoleHint(
                                state.shouldReverseConnect()
                                    ? RoleHint.target()
                                    : RoleHint.source()
                                ,
                                e
                            )
                        ));
                    }
                    break;

                // The hint mapping is the reverse of the plain connection case above: reverse
                // connect gives source and a normal connection gives target.
                case TRANSPORTER_PROXY_HOST_CONNECTION:
                    if (ticket.hasDirectConnectTransporter()) {
                        e.setEvent(ticket.getEvent().create(ID.novpn2, e,
                            ticket.detectTransporterRoleHint(
                                state.shouldReverseConnect()
                                    ? RoleHint.source()
                                    : RoleHint.target()
                                ,
                                e
                            )
                        ));
                    } else {
                        e.setEvent(ticket.getEvent().create(ID.error13, e,
                            ticket.detectTransporterRoleHint(
                                state.shouldReverseConnect()
                                    ? RoleHint.source()
                                    : RoleHint.target()
                                ,
                                e
                            )
                        ));
                    }
                    break;
                // Unlike the two proxy cases above, these reasons always use the target hint and
                // do not consult reverse-connect state.
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR:
                    if (ticket.hasDirectConnectTransporter()) {
                        e.setEvent(ticket.getEvent().create(ID.novpn2, e, RoleHint.target()));
                    } else {
                        e.setEvent(ticket.getEvent().create(ID.error13, e, RoleHint.target()));
                    }
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    e.setEvent(ticket.getEvent().create(ID.error16, e, RoleHint.source()));
                    break;
                // Repository and backup-object failures use the source hint because the request
                // reads from the job's source backup repository.
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    e.setEvent(ticket.getEvent().create(ID.error52, e, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    e.setEvent(ticket.getEvent().create(ID.error99, e, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    e.setEvent(ticket.getEvent().create(ID.error100, e, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    e.setEvent(ticket.getEvent().create(ID.error5, e, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    e.setEvent(ticket.getEvent().create(ID.error6, e, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    e.setEvent(ticket.getEvent().create(ID.error85, e, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    e.setEvent(ticket.getEvent().create(ID.error8, e, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    e.setEvent(ticket.getEvent().create(ID.error98, e, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    e.setEvent(ticket.getEvent().create(ID.error72, e));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    e.setEvent(ticket.getEvent().create(ID.error4, e, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    e.setEvent(ticket.getEvent().create(ID.error71, e));
                    break;
                // I/O failures on the repository share the event used for permission and read-only
                // failures.
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    e.setEvent(ticket.getEvent().create(ID.error6, e, RoleHint.source()));
                    break;
                case TRANSPORTER_DATA_TRANSFER_ERROR:
                    e.setEvent(ticket.getEvent().create(ID.error324, e));
                    break;
                // These disk-library failures are the only ones here marked non-critical.
                case TRANSPORTER_DISKLIB_ERROR:
                case TRANSPORTER_PROXY_DISKLIB_ERROR:
                    e.setEvent(ticket.getEvent().create(ID.error113, e, RoleHint.target()));
                    e.setCritical(false);
                    break;
                case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
                    e.setEvent(ticket.getEvent().create(ID.error130, e, RoleHint.target()));
                    break;
                case TRANSPORTER_TARGET_OBJECT_GENERIC:
                case TRANSPORTER_TARGET_OBJECT_OPEN:
                    // ticket is typed JobTicket here, so it is cast again to read the transporter
                    // mode. In HOT_ADD mode the failure becomes error87 with the target hint and
                    // is forced critical; in other modes it becomes error17 and keeps its
                    // criticality.
                    if (((NutanixJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORTER_MODE.HOT_ADD) {
                        e.setEvent(ticket.getEvent().create(ID.error87, e, RoleHint.target()));
                        e.setCritical(true);
                    } else {
                        e.setEvent(ticket.getEvent().create(ID.error17, e));
                    }
                    break;
                case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    e.setEvent(ticket.getEvent().create(ID.error17, e));
                    break;
                case INVALID_ARGUMENT:
                    e.setEvent(ticket.getEvent().create(ID.error87, e, RoleHint.target()));
                    break;
                // Uses the same direct-connect and reverse-connect mapping as the plain connection
                // failures.
                case INVALID_ADDRESS:
                    if (ticket.hasDirectConnectTransporter()) {
                        e.setEvent(ticket.getEvent().create(ID.novpn2, e,
                            ticket.detectTransporterRoleHint(
                                state.shouldReverseConnect()
                                    ? RoleHint.target()
                                    : RoleHint.source()
                                ,
                                e
                            )
                        ));
                    } else {
                        e.setEvent(ticket.getEvent().create(ID.error13, e,
                            ticket.detectTransporterRoleHint(
                                state.shouldReverseConnect()
                                    ? RoleHint.target()
                                    : RoleHint.source()
                                ,
                                e
                            )
                        ));
                    }
                    break;
            }
            // The original exception is rethrown after its event is set, so the caller sees the
            // same reason and the same stack.
            throw e;
        }
    }

}
