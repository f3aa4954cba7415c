/*
 * Prepares the target volumes for an EC2 backup recovery. doExecute asks the source transporter,
 * over a remote connection, for the stored instance description and its disks. It then creates one
 * EBS volume per selected disk, tags it, reports it to the ticket's watchdog and records it as a
 * DiskState in the recovery state. execute wraps that step and attaches a notification event
 * chosen from the failure reason before rethrowing. commit and cleanup both walk the current disks
 * in the state: commit only reports the volumes as removed to the watchdog without deleting them,
 * while cleanup deletes them and clears their target volume, so both depend on what execute
 * recorded.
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

public class PrepareVolumesAction extends ActionBase {
    /**
     * The casts in execute decide the types here, so the ticket must be an AwsJobTicket and the
     * state a RecoveryState, or a ClassCastException is thrown before any work starts.
     */
    private void doExecute(AwsJobTicket ticket, RecoveryState state) throws ActionException {
        AwsEc2BackupRecoveryJob job = ticket.getBackupRecoveryJob();
        // Builds a read request for the job's source backup object and savepoint in its source
        // repository, addressed to the source transporter.
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
                ticket,
                state,
                ticket.getSourceTransporter(),
                job.getSourceBackupRepository(),
                job.getSourceBackupObject().getIdentifier(),
                job.getSourceSavepointIdentifier()
        );
        // The handler is keyed by the request id and collects the reply: the instance description
        // and a map of disks by uuid. The connection tries to connect up to 3 times, with a retry
        // interval between 60000 and 300000 ms, and honours the ticket's stop token.
        RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());
        (new RemoteConnection(ticket.getUuid(), handler))
                .setConnectRetries(3)
                .setConnectRetryInterval(60000L, 300000L)
                .setIdleTimeout(300)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());
        // A reply that carried no instance description is treated as a corrupted backup object,
        // which execute maps to the joex141 event.
        if (null == handler.getBackup())
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);

        Ec2Service ec2 = ticket.getEc2Target();
        // Looks up the zone of the transporter's own instance; the target zone comes from the
        // ticket, and the two may differ.
        String sameAz = Vm.newObject(ec2.getTransporter().getInstanceId(), ec2).placement().availabilityZone();
        String volumeAz = ticket.extractTargetAvailabilityZone();
        // Shared tag map; only "Ralvidex.Origin" changes per volume and is overwritten on each pass.
        HashMap<String, String> newTags = new HashMap<String, String>(3);
        // Every volume created in this run gets the same name and description, both built from the
        // ticket uuid and timestamp.
        newTags.put("Name", MessageFormat.format("Recovered volume {0}", ticket.getUuid()));
        newTags.put(
                "Ralvidex.Description",
                MessageFormat.format(
                        "Created by {0} on {1}. Do not delete this volume if not sure.",
                        PluginInfoService.getService().getCreatedByName(),
                        ticket.getTimestamp()
                )
        );
        Ec2Backup.Instance backup = handler.getBackup();
        // A device mapping yields a volume only if it is not ephemeral, the transporter reported a
        // disk with the same uuid, and the job's volume mapping holds true for its device name. A
        // missing entry is skipped just like a false one.
        for (Ec2Backup.Instance.DeviceMapping dev : backup.getDeviceMappingList()) {
            String uuid = dev.getId();
            if (Ec2Backup.Instance.DeviceMapping.DiskType.EPHEMERAL == dev.getType())
                continue;
            if (false == handler.getDisksMap().containsKey(uuid))
                continue;
            if (false == job.getVolumeMapping().containsKey(dev.getDevice()) || false == job.getVolumeMapping().get(dev.getDevice()))
                continue;

            // empty disks are created in the target zone, disks with data next to the transporter
            boolean emptyVol = null == handler.getDisksMap().get(uuid).getDisk() || handler.getDisksMap().get(uuid).getDisk().isEmpty();
            // Capacity is converted from bytes to GiB rounded up, so a partial GiB counts as one
            // more: 10737418240 bytes gives 10, and 10737418241 bytes gives 11.
            String id = ec2.createVolume(
                    emptyVol ? volumeAz : sameAz,
                    (int)((dev.getCapacity() + 1073741824L - 1L) / 1073741824L),
                    ticket.convertToMagnetic() ? "standard" : Vm.convertVolumeType(dev.getType()),
                    dev.getIops(),
                    ticket.getStopToken()
            );
            // The volume is reported to the watchdog straight after creation and before tagging,
            // so it is already known if tagging or a later step throws.
            ticket.getWatchdog().reportCreation(
                    new ReportCreationRequest()
                            .setObjectType(Constants.TYPE.VOLUME)
                            .setIdentifier(id)
                            .setRoleHint(ec2.getRole())
            );
            newTags.put("Ralvidex.Origin", dev.getVolumeId());
            // Tags are applied once the per-volume origin has been set, so each volume is tagged
            // with its own source volume id.
            ec2.applyTags(id, newTags);
            // The disk state links the new volume to the source disk uuid, the device name and the
            // capacity in bytes, with no diff base.
            DiskState disk = state.newDisk();
            disk.setTargetVolume(id)
                    .setUuid(uuid)
                    .setLabel(dev.getDevice())
                    .setCapacity(dev.getCapacity())
                    .setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.NONE);
            // Only disks with data get a source to copy from; empty ones are only created and
            // flagged to be skipped.
            if (false == emptyVol)
                disk.setSourceCurrent(handler.getDisksMap().get(uuid).getDisk());
            else
                disk.setShouldSkip(true);
            // Commit and cleanup walk getCurrentDisksState, so a volume must be added here for
            // them to see it.
            state.addCurrentDisk(disk);
        }
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((AwsJobTicket)ticket, (RecoveryState)state);
        } catch (AwsActionException ex) {
            // AWS-side reasons map to events as follows: CONNECTION gives error170 with the target
            // role and the message. TIMEOUT and CREDENTIALS give error169 with a localized text
            // key. ERROR gives error169 with the raw message, and any other reason gives error169
            // with only the target role.
            switch (ex.getAwsReason()) {
                case CONNECTION:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error170,
                                    ex,
                                    RoleHint.target(),
                                    StringHint.of(ex.getMessage())
                            )
                    );
                    break;
                case TIMEOUT:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error169,
                                    ex,
                                    LocalizedStringHint.of("notification.error169.text.timeout")
                            )
                    );
                    break;
                case CREDENTIALS:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error169,
                                    ex,
                                    LocalizedStringHint.of("notification.error169.text.permission")
                            )
                    );
                    break;
                case ERROR:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error169,
                                    ex,
                                    StringHint.of(ex.getMessage())
                            )
                    );
                    break;
                default:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error169,
                                    ex,
                                    RoleHint.target()
                            )
                    );
            }
            throw ex;
        } catch (StoppedActionException ex) {
            // A stop is rethrown with no event attached, so stopping the job produces no failure
            // notification.
            throw ex;
        } catch (ActionException ex) {
            // Transporter and repository reasons attach an event that mostly carries the source
            // role; reasons not listed fall to the default branch and are rethrown without an
            // event.
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // The same connection failures are reported as novpn2 when the ticket uses a
                    // direct-connect transporter, and as error13 otherwise.
                    if (ticket.hasDirectConnectTransporter())
                        ex.setEvent(
                                ticket.getEvent().create(
                                        NotificationService.ID.novpn2,
                                        ex,
                                        RoleHint.source()
                                )
                        );
                    else
                        ex.setEvent(
                                ticket.getEvent().create(
                                        NotificationService.ID.error13,
                                        ex,
                                        RoleHint.source()
                                )
                        );
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error52,
                                    ex,
                                    RoleHint.source()
                            )
                    );
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error99,
                                    ex,
                                    RoleHint.source()
                            )
                    );
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error100,
                                    ex,
                                    RoleHint.source()
                            )
                    );
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error5,
                                    ex,
                                    RoleHint.source()
                            )
                    );
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error6,
                                    ex,
                                    RoleHint.source()
                            )
                    );
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error85,
                                    ex,
                                    RoleHint.source()
                            )
                    );
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error8,
                                    ex,
                                    RoleHint.source()
                            )
                    );
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error98,
                                    ex,
                                    RoleHint.source()
                            )
                    );
                    break;
                // This is the reason thrown when the reply held no instance description, and its
                // event carries no role hint.
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.joex141,
                                    ex
                            )
                    );
                    break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error4,
                                    ex,
                                    RoleHint.source()
                            )
                    );
                    break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error71,
                                    ex
                            )
                    );
                    break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error16,
                                    ex,
                                    RoleHint.source()
                            )
                    );
                    break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(
                            ticket.getEvent().create(
                                    NotificationService.ID.error177,
                                    ex
                            )
                    );
                    break;
                // Leaves the event unset for unlisted reasons, such as those raised by the EC2
                // helpers when they are not AwsActionException.
                default:
                    break;
            }
            throw ex;
        }
    }

    private void doCommit(AwsJobTicket ticket, RecoveryState state) throws ActionException {
        // Disks whose target volume is null are skipped, so volumes already cleared by cleanup are
        // not reported a second time.
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (null != disk.getTargetVolume())
                ticket.getWatchdog().reportRemoval(
                        new ReportRemovalRequest()
                                .setObjectType(Constants.TYPE.VOLUME)
                                .setIdentifier(disk.getTargetVolume())
                );
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Commit keeps the created volumes and only reports them to the watchdog as removed, which
        // is the opposite of cleanup, which deletes them.
        doCommit((AwsJobTicket)ticket, (RecoveryState)state);
    }

    private void doCleanup(AwsJobTicket ticket, RecoveryState state) throws ActionException {
        // Uses the same target Ec2Service that created the volumes during execute.
        Ec2Service ec2 = ticket.getEc2Target();
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (null != disk.getTargetVolume()) {
                try {
                    // Removal is reported only when deleteVolume returns true; a false result
                    // leaves the volume unreported but still cleared below.
                    if (ec2.deleteVolume(disk.getTargetVolume(), true))
                        ticket.getWatchdog().reportRemoval(
                                new ReportRemovalRequest()
                                        .setObjectType(Constants.TYPE.VOLUME)
                                        .setIdentifier(disk.getTargetVolume())
                        );
                } catch (ActionException ignore) {
                    // A failed delete is logged at debug level and swallowed, so the remaining
                    // volumes are still processed and cleanup does not throw from here.
                    PluginInfoService.getService().debug(PluginInfoService.Component.AWS, ignore);
                }
                // Cleared whether or not the delete succeeded, so a repeated cleanup or a later
                // commit skips this disk.
                disk.setTargetVolume(null);
            }
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Same casts as execute, so the ticket and state must have the types that execute used.
        doCleanup((AwsJobTicket)ticket, (RecoveryState)state);
    }
}
