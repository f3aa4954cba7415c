/*
 * Recovers the volumes of an EC2 backup recovery job by streaming one savepoint from the source
 * backup repository onto raw block devices. execute casts the ticket and state to the AWS recovery
 * types and hands them to doExecute. doExecute rejects a run where every volume is skipped,
 * records the transfer cycle count, and then sends RECOVER requests built by buildRecoverRequest
 * until no disks remain. An ActionException that escapes gets a notification event chosen by its
 * failure reason and is rethrown; stop requests pass through unchanged.
 */
package com.ralvidex.nbr.controller.aws.backup.execution;

import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.execution.DataActionBase;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.state.RecoveryState;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;

import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.*;
import static com.ralvidex.nbr.controller.PluginInfoService.Component.GENERAL;

public class RecoverVolumesAction extends DataActionBase {

    /**
     * The source endpoint names the source repository, the backup object and exactly one
     * savepoint, and the target endpoint is a raw block device. The disks, the cleanup flag and
     * the other common request fields come from transferRequest, which gets the same ticket and
     * state.
     */
    private Request.Builder buildRecoverRequest(AwsJobTicket ticket, RecoveryState state, boolean cleanup) throws ActionException {
        AwsEc2BackupRecoveryJob recover = ticket.getBackupRecoveryJob();

        // build source part
        Request.Endpoint.Builder source =
                Request.Endpoint.newBuilder()
                        .setRepository(BackupProtocolUtils.buildRepository(ticket.getSourceRepository()))
                        .setBackup(
                                Request.BackupInfo.newBuilder()
                                        .setId(recover.getSourceBackupObject().getIdentifier())
                                        .addPoints(recover.getSourceSavepointIdentifier())
                        )
                        .setBandwidthLimit(ticket.getSourceBandwidthLimit());

        // rescanScsi is cleared as soon as its flag is OR-ed in, so only the first request built
        // after the field was set asks for an SCSI rescan. Later loop iterations in doExecute send
        // only the block device flags.
        int flags = PrimaryProtocolExtender.blockDeviceEndpoint();
        if (rescanScsi) {
            flags |= PrimaryProtocolExtender.rescanSCSIFlag();
            rescanScsi = false;
        }

        // building target part
        Request.Endpoint.Builder target =
                Request.Endpoint.newBuilder()
                        .setRaw(
                                Request.RawEndpoint.newBuilder()
                                    .setFlags(flags)
                        )
                        .setBandwidthLimit(ticket.getTargetBandwidthLimit());

        // doExecute always passes cleanup as false.
        return transferRequest(PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, state, cleanup)
                .setSource(source)
                .setTarget(target);
    }

    private void doExecute(AwsJobTicket ticket, RecoveryState state) throws ActionException {
        // Check if all the volumes are skipped
        boolean isEmpty = true;
        // isEmpty stays true both when every volume should be skipped and when the disk map is
        // empty, so both cases fail with INVALID_ARGUMENT before any request is sent.
        for (DiskState volume : state.getCurrentDisksState().values()) {
            if (false == volume.shouldSkip()) {
                isEmpty = false;
                break;
            }
        }
        if (isEmpty) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
        }

        // The cycle count is stored only when it exceeds one; a result of 1 leaves the state info
        // as it was.
        int transferCycles = calculateTransferCycles(ticket, state);
        if(transferCycles > 1) {
            state.getStateInfo().setDataTransferCycles(transferCycles);
        }

        // The loop ends only when hasCurrentDisksToProcess turns false or a freshly built request
        // carries zero disks. The second exit stops the run instead of sending a transfer with
        // nothing in it.
        while (state.hasCurrentDisksToProcess()) {
            Request.Builder request = buildRecoverRequest(ticket, state, false);
            if (request.getDisksCount() == 0) {
                PluginInfoService.getService().debug(GENERAL, "Empty set of disks, no more disks to precess on current run");
                break;
            }
            transfer(ticket, request, state);
        }

        // Reached on both loop exits, but not when an exception leaves doExecute, so a failed run
        // is never marked as finished.
        state.getStateInfo().finishedDataTransfer();
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    }

    /**
     * Stop requests are caught first and rethrown without an event. Every other ActionException
     * gets an event picked by its reason and is then rethrown; unlisted reasons carry no new
     * event.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((AwsJobTicket)ticket, (RecoveryState)state);
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                // For plain connection failures the blamed role follows the connect direction:
                // target on reverse connect, source otherwise. The event is novpn2 with a direct
                // connect transporter and error13 without one.
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION: {
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(
                                novpn2,
                                ex,
                                ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)
                        ));
                    } else {
                        ex.setEvent(ticket.getEvent().create(
                                error13,
                                ex,
                                ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)
                        ));
                    }
                    break;
                }
                // Failures to reach the proxy host blame the side opposite to plain connection
                // failures: source on reverse connect, target otherwise.
                case TRANSPORTER_PROXY_HOST_CONNECTION: {
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(
                                novpn2,
                                ex,
                                ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)
                        ));
                    } else {
                        ex.setEvent(ticket.getEvent().create(
                                error13,
                                ex,
                                ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)
                        ));
                    }
                    break;
                }
                // Proxy timeouts and proxy protocol errors point at the target role whatever the
                // connect direction.
                case TRANSPORTER_PROXY_HOST_TIMEOUT:
                case TRANSPORTER_PROXY_PROTOCOL_ERROR: {
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(
                                novpn2,
                                ex,
                                RoleHint.target()
                        ));
                    } else {
                        ex.setEvent(ticket.getEvent().create(
                                error13,
                                ex,
                                RoleHint.target()
                        ));
                    }
                    break;
                }
                // Repository failures point at the source role, because the data is read from the
                // source repository named in the request's source endpoint.
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(ticket.getEvent().create(error52, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(ticket.getEvent().create(error99, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(ticket.getEvent().create(error100, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(error5, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(error85, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(error8, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(error98, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(error72, ex));
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                    ex.setEvent(ticket.getEvent().create(error4, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                    ex.setEvent(ticket.getEvent().create(error6, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(error16, ex, RoleHint.source()));
                    break;
                case TRANSPORTER_DATA_TRANSFER_ERROR: {
                    ex.setEvent(ticket.getEvent().create(error325, ex));
                    break;
                }
                case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE: {
                    ex.setEvent(ticket.getEvent().create(error177, ex));
                    break;
                }
                // Failures while opening or using the restore target point at the target role.
                case TRANSPORTER_TARGET_OBJECT_OPEN:
                case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
                case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
                case TRANSPORTER_TARGET_OBJECT_GENERIC: {
                    ex.setEvent(ticket.getEvent().create(error165, ex, RoleHint.target()));
                    break;
                }
                default:
                    break;
            }
            throw ex;
        }
    }

}
