/*
 * Prepares the EC2 volumes that a replication run writes into, in the availability zone of the
 * target's transporter instance. execute picks a path from the replication job: with no target
 * AMI, allocateVolumes creates an empty volume for every disk that is not skipped; otherwise
 * revertVolumes first checks that each earlier replicated disk's base snapshot still carries the
 * last savepoint's recovery point, then restores or creates each volume. Each new volume is
 * reported to the ticket's watchdog, tagged, and stored as the disk's target volume. commit and
 * cleanup both go through doCleanup, which deletes those volumes and clears the field. An
 * AwsActionException gets a notification event attached before it is rethrown.
 */
package com.ralvidex.nbr.controller.aws.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import software.amazon.awssdk.services.ec2.model.Snapshot;
import software.amazon.awssdk.services.ec2.model.Tag;

public class PrepareVolumesAction extends ActionBase implements IAction {
    /**
     * Creates one blank target volume per non-skipped disk, sized from the disk's byte capacity;
     * on the magnetic conversion flag the type becomes "standard" instead of the disk's own type.
     */
    private void allocateVolumes(AwsJobTicket ticket, ReplicationState state) throws ActionException {
        Ec2Service service = ticket.getEc2Target();

        String instance = service.getTransporter().getInstanceId();
        // Volumes are created in the transporter instance's availability zone, because EC2 can
        // only attach a volume to an instance in the same zone.
        String zone = Vm.newObject(instance, service).placement().availabilityZone();
        // One tag map serves every volume; only the origin entry changes per disk, and it is
        // overwritten before each applyTags call.
        HashMap<String, String> tags = new HashMap<String, String>(4);
        tags.put("Name", MessageFormat.format("Temporary volume {0}", ticket.getUuid()));
        tags.put("Ralvidex.Description",
                MessageFormat.format("Created by {0} on {1}. Do not delete this volume if not sure.",
                        PluginInfoService.getService().getCreatedByName(), ticket.getTimestamp())
        );
        tags.put("Ralvidex.RecoveryPoint", state.getRecoveryPoint());

        for (DiskState volume : state.getCurrentDisksState().values()) {
            if (volume.shouldSkip()) {
                continue;
            }

            // The capacity is rounded up to whole gigabytes. For example 10 GiB plus 512 MiB
            // becomes 11.
            String target = service.createVolume(
                    zone,
                    (int) Math.ceilDiv(volume.getCapacity(), 1024L * 1024L * 1024L), // Gigabytes
                    ticket.convertToMagnetic() ? "standard" : volume.getType(),
                    volume.getIops(),
                    ticket.getStopToken()
            );
            // The volume is reported right after creation and before tagging, so it is already
            // reported if applyTags or anything later throws.
            ticket.getWatchdog().reportCreation(
                    new ReportCreationRequest()
                            .setObjectType(Constants.TYPE.VOLUME)
                            .setIdentifier(target)
                            .setRoleHint(service.getRole())
            );

            tags.put("Ralvidex.Origin", volume.getSourceBase());
            service.applyTags(target, tags);
            // doCleanup finds volumes to delete only through this field, so a volume whose
            // creation succeeded but whose loop iteration failed before this line is not recorded
            // here.
            volume.setTargetVolume(target);
        }
    }
    /**
     * Rebuilds target volumes from the base snapshots of the previous recovery point, after
     * checking that those snapshots still match the job's last savepoint.
     */
    private void revertVolumes(AwsJobTicket ticket, ReplicationState state) throws ActionException {
        AwsEc2ReplicationJob replicate = (AwsEc2ReplicationJob)ticket.getReplicationJob();
        Ec2Service service = ticket.getEc2Target();
        String instance = service.getTransporter().getInstanceId();
        String zone = Vm.newObject(instance, service).placement().availabilityZone();
        ArrayList<String> cleanup = new ArrayList<String>();

        try {
            /*
                Validate that all previous disks still exist and have the same recovery point
            */
            if (null == replicate.getLastSavepointUuid()) { // First replication, don't check
                // A null last savepoint is accepted only on the first run; on any later run it
                // fails as SAVEPOINT_MISSING before any volume is created.
                if (false == state.isFirstRun()) {
                    // Not a first run, but last recovery point is null - this must be a broken replication.
                    throw new AwsActionException(AwsActionException.AwsFailureReason.SAVEPOINT_MISSING);
                }
            } else {
                // Only disks that already have a target base snapshot are checked; skipped disks
                // and newly added disks (no target base) pass without a check.
                for (DiskState volume : state.getCurrentDisksState().values()) {
                    if (volume.shouldSkip()) {
                        continue; // Skip non-ebs volumes
                    } else {
                        if (null == volume.getTargetBase()) {
                            continue; // Skip newly added volumes
                        }
                    }

                    String last = null;
                    try {
                        // Any AwsActionException from looking up the snapshot, whatever its
                        // reason, is reported as SAVEPOINT_MISSING.
                        Snapshot snapshot = com.ralvidex.nbr.controller.aws.utils.Snapshot.newObject(volume.getTargetBase(), service);
                        last = snapshot.tags().stream()
                                .filter(val -> val.key().equals("Ralvidex.RecoveryPoint"))
                                .map(Tag::value)
                                .findFirst()
                                .orElse(null);
                    } catch (AwsActionException ex) {
                        throw new AwsActionException(AwsActionException.AwsFailureReason.SAVEPOINT_MISSING);
                    }

                    // Fails when the recovery point tag is absent or differs: for example a last
                    // savepoint "A" against a snapshot tagged "B" throws, and so does a snapshot
                    // with no such tag.
                    if (null == last || false == replicate.getLastSavepointUuid().equals(last)) {
                        throw new AwsActionException(AwsActionException.AwsFailureReason.SAVEPOINT_MISSING);
                    }
                }
            }

            HashMap<String, String> tags = new HashMap<String, String>(4);
            tags.put("Name", MessageFormat.format("Temporary volume {0}", ticket.getUuid()));
            tags.put("Ralvidex.Description",
                    MessageFormat.format("Created by {0} on {1}. Do not delete this volume if not sure.",
                            PluginInfoService.getService().getCreatedByName(), ticket.getTimestamp())
            );
            tags.put("Ralvidex.RecoveryPoint", state.getRecoveryPoint());

            for (DiskState volume : state.getCurrentDisksState().values()) {
                if (volume.shouldSkip()) {
                    continue; // Skip non-ebs volumes
                }

                String target = null;
                // A disk with a target base is restored from that snapshot at the rounded size,
                // for example a capacity of exactly 8 GiB gives 8; a disk without one gets a new
                // empty volume.
                if (null != volume.getTargetBase()) { // restore from recovery point
                    target = service.restoreVolume(
                        zone,
                        volume.getTargetBase(),
                        (int) Math.ceilDiv(volume.getCapacity(), 1024L * 1024L * 1024L), // Gigabytes
                        ticket.convertToMagnetic() ? "standard" : volume.getType(),
                        volume.getIops(),
                        ticket.getStopToken()
                    );
                } else { // create new volume
                    target = service.createVolume(
                        zone,
                        (int) Math.ceilDiv(volume.getCapacity(), 1024L * 1024L * 1024L), // Gigabytes
                        ticket.convertToMagnetic() ? "standard" : volume.getType(),
                        volume.getIops(),
                        ticket.getStopToken()
                    );
                }

                // As in allocateVolumes, the volume is reported before tagging and then recorded
                // on the disk for doCleanup.
                ticket.getWatchdog().reportCreation(
                        new ReportCreationRequest()
                                .setObjectType(Constants.TYPE.VOLUME)
                                .setIdentifier(target)
                                .setRoleHint(service.getRole())
                );
                tags.put("Ralvidex.Origin", volume.getSourceBase());

                service.applyTags(target, tags);
                volume.setTargetVolume(target);
            }
        } finally {
            /*
                Delete temporary snapshots - if any
             */
            for (String snapshot : cleanup) {
                com.ralvidex.nbr.controller.aws.utils.Snapshot.delete(snapshot, service, ticket.getWatchdog());
            }
        }
    }
    /**
     * A null target AMI on the replication job selects a fresh allocation; any target AMI selects
     * the revert path with its savepoint check.
     */
    public void execute(JobTicket iticket, ExecutionState<?> istate)
        throws ActionException
    {
        try {
            if (null == ((AwsJobTicket)iticket).getReplicationJob().getTargetAmi()) {
                allocateVolumes((AwsJobTicket)iticket, (ReplicationState)istate);
            } else {
                revertVolumes((AwsJobTicket)iticket, (ReplicationState)istate);
            }
        } catch (AwsActionException ex) {
            // Only AwsActionException is handled here; other ActionExceptions pass through without
            // an event. CONNECTION uses error170, SAVEPOINT_MISSING uses ict29, and every other
            // reason uses error169 with a hint that depends on the reason.
            switch (ex.getAwsReason()) {
                case CONNECTION:
                    ex.setEvent(iticket.getEvent().create(
                            NotificationService.ID.error170,
                            ex,
                            RoleHint.target(),
                            StringHint.of(ex.getMessage())
                    ));
                    break;
                case TIMEOUT:
                    ex.setEvent(iticket.getEvent().create(
                            NotificationService.ID.error169,
                            ex,
                            RoleHint.target(),
                            LocalizedStringHint.of("notification.error169.text.timeout")
                    ));
                    break;
                case CREDENTIALS:
                    ex.setEvent(iticket.getEvent().create(
                            NotificationService.ID.error169,
                            ex,
                            RoleHint.target(),
                            LocalizedStringHint.of("notification.error169.text.permission")
                    ));
                    break;
                case SAVEPOINT_MISSING:
                    // The last savepoint id is added as a hint only when the job has one; in the
                    // first-run case it is null, so the event has no string hint.
                    if (null != ((AwsJobTicket)iticket).getReplicationJob().getLastSavepointUuid()) {
                        ex.setEvent(iticket.getEvent().create(
                            NotificationService.ID.ict29,
                            ex,
                            StringHint.of(((AwsJobTicket)iticket).getReplicationJob().getLastSavepointUuid())
                        ));
                    } else {
                        ex.setEvent(iticket.getEvent().create(
                            NotificationService.ID.ict29,
                            ex
                        ));
                    }
                    break;
                case ERROR:
                    ex.setEvent(iticket.getEvent().create(
                            NotificationService.ID.error169,
                            ex,
                            RoleHint.target(),
                            StringHint.of(ex.getMessage())
                    ));
                    break;
                default:
                    ex.setEvent(iticket.getEvent().create(
                            NotificationService.ID.error169,
                            ex,
                            RoleHint.target()
                    ));
                    break;
            }

            // The exception is rethrown with its event attached, so the action still fails.
            throw ex;
        }
    }

    /**
     * Deletes each recorded target volume. Removal is reported to the watchdog only when
     * deleteVolume returns true. A failed delete is logged and the loop goes on, so one failure
     * does not stop the other volumes from being processed.
     */
    private void doCleanup(AwsJobTicket ticket, ReplicationState state) throws ActionException {
        Ec2Service service = ticket.getEc2Target();

        for (DiskState volume : state.getCurrentDisksState().values()) {
            if (null == volume.getTargetVolume()) {
                continue;
            }

            try {
                if (service.deleteVolume(volume.getTargetVolume(), true)) {
                    ticket.getWatchdog().reportRemoval(
                            new ReportRemovalRequest()
                                    .setObjectType(Constants.TYPE.VOLUME)
                                    .setIdentifier(volume.getTargetVolume())
                    );
                }
            } catch (ActionException ignore) {
                PluginInfoService.getService().error(PluginInfoService.Component.AWS, ignore);
            }

            // The field is cleared even when deletion failed or returned false, so a later
            // doCleanup does not retry that volume.
            volume.setTargetVolume(null);
        }
    }

    /**
     * commit and cleanup run the same deletion, so these volumes are removed whether the job
     * succeeds or not.
     */
    @Override
    public void commit(JobTicket iticket, ExecutionState<?> istate) throws ActionException {
        doCleanup((AwsJobTicket)iticket, (ReplicationState)istate);
    }

    @Override
    public void cleanup(JobTicket iticket, ExecutionState<?> istate) throws ActionException {
        doCleanup((AwsJobTicket)iticket, (ReplicationState)istate);
    }
}
