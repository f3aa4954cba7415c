/*
 * Builds the target-side EBS volumes for one replication run, in the availability zone of the
 * target's transporter instance. When the job has no target AMI, each disk gets a new empty
 * volume. Otherwise each disk's volume is restored from its target base snapshot, once those
 * snapshots are confirmed to belong to the last savepoint. Every volume created is reported to the
 * job watchdog, tagged and stored as the disk's target volume. commit and cleanup both delete
 * those volumes and clear the field, and AWS failures are given a notification event before being
 * rethrown.
 */
package com.ralvidex.nbr.controller.aws.replication.execution;

import com.amazonaws.services.ec2.model.Snapshot;
import com.amazonaws.services.ec2.model.Tag;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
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

public class PrepareVolumesAction extends ActionBase implements IAction {

    /**
     * Used when the job has no target AMI, so no disk has a snapshot to restore from. Skipped
     * disks are not touched and keep any target volume they already had.
     */
    private void allocateVolumes(AwsJobTicket job, ReplicationState state) throws ActionException {
        Ec2Service service = job.getEc2Target();
        // EBS volumes can only attach to an instance in their own availability zone, so every
        // volume is placed in the transporter instance's zone.
        String zone = Vm.newObject(service.getTransporter().getInstanceId(), service).getPlacement().getAvailabilityZone();
        // One tag map serves all volumes of this job: Name, Description and RecoveryPoint are the
        // same for each, and only Origin changes per disk.
        HashMap<String, String> tags = new HashMap<>(4);
        tags.put("Name", MessageFormat.format("Temporary volume {0}", job.getUuid()));
        tags.put("Ralvidex.Description", MessageFormat.format("Created by {0} on {1}. Do not delete this volume if not sure.", PluginInfoService.getService().getProductName(), job.getTimestamp()));
        tags.put("Ralvidex.RecoveryPoint", state.getRecoveryPoint());

        for (DiskState volume : state.getCurrentDisksState().values()) {
            if (volume.shouldSkip()) {
                continue;
            }

            // Capacity is in bytes and is rounded up to whole GiB, so 10,737,418,240 bytes gives 10
            // and any part of a GiB above that counts as one more GiB. With magnetic conversion the source
            // type is replaced by "standard", but the source IOPS are still passed.
            String target = service.createVolume(zone, (int) Math.ceilDiv(volume.getCapacity(), 1024L * 1024L * 1024L), job.convertToMagnetic() ? "standard" : volume.getType(), volume.getIops(), job.getStopToken());
            // The volume is reported right after it is created and before tagging, so it is
            // already known to the watchdog if applyTags then fails.
            job.getWatchdog().reportCreation(new ReportCreationRequest().setObjectType(Constants.TYPE.VOLUME).setIdentifier(target).setRoleHint(service.getRole()));
            // Origin is overwritten on each pass, and applyTags is given the whole map, so each
            // volume carries its own disk's source base.
            tags.put("Ralvidex.Origin", volume.getSourceBase());
            service.applyTags(target, tags);
            // doCleanup relies on this field to find the volume it must delete later.
            volume.setTargetVolume(target);
        }
    }

    /**
     * Used when the job has a target AMI. It first checks that the existing target snapshots come
     * from the last savepoint. It then restores each disk from its target base snapshot, or
     * creates an empty volume when the disk has no base.
     */
    private void revertVolumes(AwsJobTicket job, ReplicationState state) throws ActionException {
        AwsEc2ReplicationJob app = job.getReplicationJob();
        Ec2Service service = job.getEc2Target();
        String zone = Vm.newObject(service.getTransporter().getInstanceId(), service).getPlacement().getAvailabilityZone();
        ArrayList<String> cleanup = new ArrayList<>();

        try {
            // With no savepoint recorded, only a first run may go on. A later run without a
            // savepoint fails with SAVEPOINT_MISSING.
            if (null == app.getLastSavepointUuid()) {
                if (false == state.isFirstRun()) {
                    throw new AwsActionException(AwsActionException.AwsFailureReason.SAVEPOINT_MISSING);
                }
            } else {
                for (DiskState volume : state.getCurrentDisksState().values()) {
                    // Disks without a target base have no snapshot to check, and they get an empty
                    // volume further down.
                    if (volume.shouldSkip() || null == volume.getTargetBase()) {
                        continue;
                    }

                    String last = null;
                    try {
                        Snapshot snapshot = com.ralvidex.nbr.controller.aws.utils.Snapshot.newObject(volume.getTargetBase(), service);
                        last = snapshot.getTags().stream().filter(t -> t.getKey().equals("Ralvidex.RecoveryPoint")).map(Tag::getValue).findFirst().orElse(null);
                    } catch (AwsActionException e) {
                        throw new AwsActionException(AwsActionException.AwsFailureReason.SAVEPOINT_MISSING);
                    }

                    // The snapshot's RecoveryPoint tag must equal the last savepoint uuid. For
                    // example, a savepoint "A" and a tag "B", or no tag at all, both end the run.
                    if (null == last || false == app.getLastSavepointUuid().equals(last)) {
                        throw new AwsActionException(AwsActionException.AwsFailureReason.SAVEPOINT_MISSING);
                    }
                }
            }

            // The tags are built only after every check has passed, so a failed check leaves no
            // new volume behind.
            HashMap<String, String> tags = new HashMap<>(4);
            tags.put("Name", MessageFormat.format("Temporary volume {0}", job.getUuid()));
            tags.put("Ralvidex.Description", MessageFormat.format("Created by {0} on {1}. Do not delete this volume if not sure.", PluginInfoService.getService().getProductName(), job.getTimestamp()));
            tags.put("Ralvidex.RecoveryPoint", state.getRecoveryPoint());

            for (DiskState volume : state.getCurrentDisksState().values()) {
                if (volume.shouldSkip()) {
                    continue;
                }

                String target = null;
                // Size rounding and the magnetic type switch work as in allocateVolumes. The only
                // difference is that the volume is filled from the base snapshot.
                if (null != volume.getTargetBase()) {
                    target = service.restoreVolume(zone, volume.getTargetBase(), (int) Math.ceilDiv(volume.getCapacity(), 1024L * 1024L * 1024L), job.convertToMagnetic() ? "standard" : volume.getType(), volume.getIops(), job.getStopToken());
                } else {
                    target = service.createVolume(zone, (int) Math.ceilDiv(volume.getCapacity(), 1024L * 1024L * 1024L), job.convertToMagnetic() ? "standard" : volume.getType(), volume.getIops(), job.getStopToken());
                }

                job.getWatchdog().reportCreation(new ReportCreationRequest().setObjectType(Constants.TYPE.VOLUME).setIdentifier(target).setRoleHint(service.getRole()));

                tags.put("Ralvidex.Origin", volume.getSourceBase());
                service.applyTags(target, tags);
                volume.setTargetVolume(target);
            }
        } finally {
            for (String snapshot : cleanup) {
                com.ralvidex.nbr.controller.aws.utils.Snapshot.delete(snapshot, service, job.getWatchdog());
            }
        }
    }

    /**
     * Chooses between creating empty volumes and restoring them by whether the job has a target
     * AMI. It then turns each AwsActionException into a notification event.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            if (null == ((AwsJobTicket) ticket).getReplicationJob().getTargetAmi()) {
                allocateVolumes((AwsJobTicket) ticket, (ReplicationState) state);
            } else {
                revertVolumes((AwsJobTicket) ticket, (ReplicationState) state);
            }
        } catch (AwsActionException an) {
            switch (an.getAwsReason()) {
                case SAVEPOINT_MISSING: {
                    // The notification names the last savepoint uuid when one exists, and carries
                    // no hint when the failure came from a later run that had none.
                    if (null != ((AwsJobTicket) ticket).getReplicationJob().getLastSavepointUuid()) {
                        an.setEvent(ticket.getEvent().create(NotificationService.ID.ict29, an, new Hint[]{StringHint.of(((AwsJobTicket) ticket).getReplicationJob().getLastSavepointUuid())}));
                    } else {
                        an.setEvent(ticket.getEvent().create(NotificationService.ID.ict29, an, new Hint[0]));
                    }
                }
                break;

                case CONNECTION: {
                    an.setEvent(ticket.getEvent().create(NotificationService.ID.error170, an, new Hint[]{RoleHint.target(), StringHint.of(an.getMessage())}));
                }
                break;

                case TIMEOUT: {
                    an.setEvent(ticket.getEvent().create(NotificationService.ID.error169, an, new Hint[]{RoleHint.target(), LocalizedStringHint.of("notification.error169.text.timeout")}));
                }
                break;

                case CREDENTIALS: {
                    an.setEvent(ticket.getEvent().create(NotificationService.ID.error169, an, new Hint[]{RoleHint.target(), LocalizedStringHint.of("notification.error169.text.permission")}));
                }
                break;

                case ERROR: {
                    an.setEvent(ticket.getEvent().create(NotificationService.ID.error169, an, new Hint[]{RoleHint.target(), StringHint.of(an.getMessage())}));
                }
                break;

                default: {
                    an.setEvent(ticket.getEvent().create(NotificationService.ID.error169, an, new Hint[]{RoleHint.target()}));
                }
                break;
            }

            // The exception is rethrown after its event is set, so the caller still sees the
            // failure.
            throw an;
        }
    }

    /**
     * Deletes every disk's target volume, skipped disks included, whenever one is set.
     */
    private void doCleanup(AwsJobTicket job, ReplicationState state) throws ActionException {
        Ec2Service service = job.getEc2Target();
        for (DiskState volume : state.getCurrentDisksState().values()) {
            if (null != volume.getTargetVolume()) {
                try {
                    // A removal is reported to the watchdog only when deleteVolume returns true.
                    if (service.deleteVolume(volume.getTargetVolume(), true)) {
                        job.getWatchdog().reportRemoval(new ReportRemovalRequest().setObjectType(Constants.TYPE.VOLUME).setIdentifier(volume.getTargetVolume()));
                    }
                } catch (ActionException ignore) {
                    PluginInfoService.getService().error(PluginInfoService.Component.AWS, ignore);
                }

                // The field is cleared even when the deletion failed, so a later call will not try
                // that volume again.
                volume.setTargetVolume(null);
            }
        }
    }

    /**
     * commit and cleanup do the same work: the temporary volumes are removed on both outcomes.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((AwsJobTicket) ticket, (ReplicationState) state);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((AwsJobTicket) ticket, (ReplicationState) state);
    }

}
