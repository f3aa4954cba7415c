/*
 * Restores EC2 volumes from a backup. It asks the source transporter for the stored instance
 * description, creates one target volume for each selected non-ephemeral disk, and records each
 * volume as a disk in the recovery state. When the work fails, execute attaches a notification
 * event chosen by the failure reason and then rethrows. The volume IDs kept in the shared
 * RecoveryState are what commit and cleanup later walk. Commit sends the watchdog a removal report
 * for each volume and leaves the volume in place. Cleanup deletes each volume and then clears its
 * ID.
 */
package com.ralvidex.nbr.controller.aws.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.aws.backup.remote.protocol.Ec2Backup;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.state.RecoveryState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Each public entry point casts the generic ticket and state to their AWS recovery types and hands
 * them to a private method, so it must only run inside AWS recovery jobs.
 */
public class PrepareVolumesAction extends ActionBase {

    /**
     * Runs the remote read first and builds volumes only from the description it returns. Disks
     * are added to the state one at a time, so if a volume creation throws, the disks recorded
     * before it stay in the state.
     */
    private void doExecute(
            final AwsJobTicket ticket,
            final RecoveryState state)
            throws ActionException {
        final AwsEc2BackupRecoveryJob recover = ticket.getBackupRecoveryJob();
        // Asks for the selected savepoint of the backup object in the job's source repository,
        // sent through the source transporter.
        final PrimaryProtocol.Request.Builder request =
                BackupProtocolUtils.readBackupRequest(
                        ticket, state, ticket.getSourceTransporter(), recover.getSourceBackupRepository(),
                        recover.getSourceBackupObject().getIdentifier(),
                        recover.getSourceSavepointIdentifier());
        // Tied to the request ID. After the exchange it holds the backed-up instance, with its
        // device mappings, and a map from disk ID to disk data.
        final RecoverVmSessionHandler handler =
                new RecoverVmSessionHandler(request.getId());
        // Up to three connection retries, with interval bounds of 60000 and 300000. The handler is
        // only read after send returns.
        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60000L, 300000L)
                .setIdleTimeout(300)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());
        // Getting no instance description is treated as a corrupted backup object. Execute turns
        // this reason into an error72 event with no role hint.
        if (null == handler.getBackup()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }
        final Ec2Service service = ticket.getEc2Target();
        // Volumes with data are created in the transporter's zone, empty ones directly in the target zone
        final String dataZone = Vm.newObject(service.getTransporter().getInstanceId(),service).getPlacement().getAvailabilityZone();
        final String targetZone = ticket.extractTargetAvailabilityZone();
        // Sized for the three keys written below: Name, the description and the origin.
        final HashMap<String, String> tags = new HashMap<>(3);
        tags.put("Name", MessageFormat.format("Recovered volume {0}", ticket.getUuid()));
        tags.put("Ralvidex.Description",
                MessageFormat.format("Created by {0} on {1}. Do not delete this volume if not sure.",
                        PluginInfoService.getService().getProductName(),
                        ticket.getTimestamp()));
        // The loop reuses one tag map, so "Ralvidex.Origin" is overwritten for each volume and must
        // be put before applyTags on every pass.
        final Ec2Backup.Instance backup = handler.getBackup();
        // Each device mapping from the backup is checked on its own, and a mapping that fails the
        // test below is skipped silently.
        for (final Ec2Backup.Instance.DeviceMapping mapping : backup.getDeviceMappingList()) {
            final String id = mapping.getId();
            // A disk is restored only if it is not ephemeral, the handler holds an entry for its
            // ID, and the job's volume mapping has its device name set to true. A device that is
            // missing from the mapping or set to false is skipped.
            if ((Ec2Backup.Instance.DeviceMapping.DiskType.EPHEMERAL != mapping.getType())
                    && (false != handler.getDisksMap().containsKey(id))
                    && (false != recover.getVolumeMapping().containsKey(mapping.getDevice()) &&
                    (false != recover.getVolumeMapping().get(mapping.getDevice())))) {
                // A disk with null or empty data still gets a volume. It is created straight in
                // the target zone and is flagged to be skipped, not given a source.
                final boolean isEmpty = ((null == handler.getDisksMap().get(id).getDisk()) ||
                        handler.getDisksMap().get(id).getDisk().isEmpty());
                // Capacity is in bytes and whole GiB are passed, so a partial GiB counts as one
                // more. For example, 10737418240 bytes gives 10, and 10737418241 bytes gives 11.
                final String volume = service.createVolume(
                        (isEmpty ? targetZone : dataZone),
                        (int) Math.ceilDiv(mapping.getCapacity(), 1024L * 1024L * 1024L),
                        (ticket.convertToMagnetic() ? "standard" : Vm.convertVolumeType(mapping.getType())),
                        mapping.getIops(),
                        ticket.getStopToken());
                // The creation is reported to the watchdog before tagging, so the watchdog knows
                // about the volume even if tagging or any later step throws.
                ticket.getWatchdog().reportCreation(
                        new ReportCreationRequest()
                                .setObjectType(Constants.TYPE.VOLUME)
                                .setIdentifier(volume)
                                .setRoleHint(service.getRole()));
                // Origin records the ID of the backed-up source volume that this volume replaces.
                tags.put("Ralvidex.Origin", mapping.getVolumeId());
                service.applyTags(volume, tags);
                // The disk's UUID is the backup disk ID and its label is the device name. The
                // capacity is kept in bytes, not the rounded GiB size. Base action NONE means
                // there is no earlier data to diff against.
                final DiskState disk = state.newDisk();
                disk.setTargetVolume(volume)
                        .setUuid(id)
                        .setLabel(mapping.getDevice())
                        .setCapacity(mapping.getCapacity())
                        .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.NONE);
                // Only disks with data get a source, and the skip flag is the only mark left on
                // empty ones.
                if (false == isEmpty) {
                    disk.setSourceCurrent(handler.getDisksMap().get(id).getDisk());
                } else {
                    disk.setShouldSkip(true);
                }
                // Adding the disk to the current disks is what lets commit and cleanup find its
                // target volume.
                state.addCurrentDisk(disk);
            }
        }
    }

    /**
     * Catch order matters: the AWS-specific failures are handled first, then a stop, then every
     * other action failure. Every branch ends by rethrowing, so the caller always sees the
     * failure.
     */
    @Override
    public void execute(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        try {
            doExecute((AwsJobTicket) ticket, (RecoveryState) state);
        } catch (final AwsActionException ex) {
            // CONNECTION uses error170 with the target role and the message. TIMEOUT and
            // CREDENTIALS use error169 with a localized text. ERROR uses error169 with the raw
            // message, and any other reason uses error169 with only the target role.
            switch (ex.getAwsReason()) {
                case CONNECTION: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error170,
                            ex,
                            RoleHint.target(),
                            StringHint.of(ex.getMessage())));
                    break;
                }
                case TIMEOUT: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error169,
                            ex,
                            LocalizedStringHint.of("notification.error169.text.timeout")));
                    break;
                }
                case CREDENTIALS: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error169,
                            ex,
                            LocalizedStringHint.of("notification.error169.text.permission")));
                    break;
                }
                case ERROR: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error169,
                            ex,
                            StringHint.of(ex.getMessage())));
                    break;
                }
                default: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error169,
                            ex,
                            RoleHint.target()));
                    break;
                }
            }
            // The same exception is rethrown, now carrying its event.
            throw ex;
        } catch (final StoppedActionException ex) {
            // A stop is rethrown as is, with no event attached.
            throw ex;
        } catch (final ActionException ex) {
            // Transporter and repository reasons are mapped to events. Most of them carry the
            // source role hint.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION: {
                    // Connection failures give novpn2 when the ticket has a direct-connect
                    // transporter and error13 otherwise. For example, a refused connection without
                    // direct connect gives error13.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(
                                NotificationService.ID.novpn2,
                                ex,
                                RoleHint.source()));
                    } else {
                        ex.setEvent(ticket.getEvent().create(
                                NotificationService.ID.error13,
                                ex,
                                RoleHint.source()));
                    }
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error52,
                            ex,
                            RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error99,
                            ex,
                            RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error100,
                            ex,
                            RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error5,
                            ex,
                            RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error6,
                            ex,
                            RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error85,
                            ex,
                            RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error8,
                            ex,
                            RoleHint.source()));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error98,
                            ex,
                            RoleHint.source()));
                    break;
                }
                // This reason is also raised by doExecute when the transporter returns no instance
                // description.
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error72,
                            ex));
                    break;
                }
                case TRANSPORTER_BACKUP_OBJECT_MISSING: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error4,
                            ex,
                            RoleHint.source()));
                    break;
                }
                // A missing restore point and a corrupted disk share error71, with no role hint.
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error71,
                            ex));
                    break;
                }
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error16,
                            ex,
                            RoleHint.source()));
                    break;
                }
                // Repository I/O and decompression failures share error177, with no role hint.
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE: {
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error177,
                            ex));
                    break;
                }
                // Reasons not listed here get no event but are still rethrown.
                default: {
                    break;
                }
            }
            throw ex;
        }
    }

    /**
     * Sends the watchdog one removal report per current disk that still holds a target volume. It
     * deletes nothing and leaves the stored volume ID unchanged.
     */
    private void doCommit(
            final AwsJobTicket ticket, final RecoveryState state) throws ActionException {
        for (final DiskState volume : state.getCurrentDisksState().values()) {
            if (null != volume.getTargetVolume()) {
                ticket.getWatchdog().reportRemoval(
                        new ReportRemovalRequest()
                                .setObjectType(Constants.TYPE.VOLUME)
                                .setIdentifier(volume.getTargetVolume()));
            }
        }
    }

    /**
     * Casts the generic ticket and state in the same way as execute.
     */
    @Override
    public void commit(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        doCommit((AwsJobTicket) ticket, (RecoveryState) state);
    }

    /**
     * Deletes each recorded target volume. A removal report is sent only when deleteVolume returns
     * true.
     */
    private void doCleanup(
            final AwsJobTicket ticket, final RecoveryState state) throws ActionException {
        final Ec2Service service = ticket.getEc2Target();
        for (final DiskState volume : state.getCurrentDisksState().values()) {
            if (null != volume.getTargetVolume()) {
                // A failed deletion is only logged at debug level, so the remaining volumes are
                // still processed and cleanup does not throw for them.
                try {
                    if (service.deleteVolume(volume.getTargetVolume(), true)) {
                        ticket.getWatchdog().reportRemoval(
                                new ReportRemovalRequest()
                                        .setObjectType(Constants.TYPE.VOLUME)
                                        .setIdentifier(volume.getTargetVolume()));
                    }
                } catch (final ActionException ignore) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.AWS, ignore);
                }

                // The ID is cleared whether or not the deletion succeeded, so a second cleanup
                // skips this disk.
                volume.setTargetVolume(null);
            }
        }
    }

    /**
     * Casts the generic ticket and state in the same way as execute.
     */
    @Override
    public void cleanup(final JobTicket ticket, final ExecutionState<?> state) throws ActionException {
        doCleanup((AwsJobTicket) ticket, (RecoveryState) state);
    }
}
