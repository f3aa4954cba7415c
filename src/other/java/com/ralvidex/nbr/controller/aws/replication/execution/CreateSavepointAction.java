/*
 * Builds a replica AMI on the target EC2 service from the replication state's volumes. doExecute
 * first snapshots each non-skipped disk that has no target snapshot yet, tagging each one with
 * recovery-point, UUID and origin data. It then reads the stored instance configuration, maps
 * those snapshots to devices, and registers the image, tagging it with network tags taken from the
 * source. commit sends the watchdog a removal report for each disk's snapshot. cleanup deletes
 * those snapshots and clears them from the state. execute attaches notification events to AWS
 * failures before rethrowing them.
 */
package com.ralvidex.nbr.controller.aws.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.backup.remote.protocol.Ec2Backup;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Snapshot;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.UUID;

public class CreateSavepointAction extends ActionBase implements IAction {
    private void doExecute(AwsJobTicket ticket, ReplicationState state) throws ActionException {
        AwsEc2ReplicationJob job = ticket.getReplicationJob();

        // One map serves every snapshot, so each disk's Origin entry overwrites the previous
        // disk's value. The map is cleared and refilled for the image at the end.
        HashMap<String, String> tags = new HashMap<>(5);

        tags.put("Name", StringUtils.recoveryPointName(ticket.getTimestamp()));
        tags.put("Ralvidex.Description", MessageFormat.format(
                "Created by {0} on {1}. Do not delete this snapshot if not sure.",
                PluginInfoService.getService().getCreatedByName(), ticket.getTimestamp()
        ));

        tags.put("Ralvidex.RecoveryPoint", state.getRecoveryPoint());
        tags.put("Ralvidex.Uuid", state.getRalvidexUuid());

        Ec2Service service = ticket.getEc2Target();

        for (DiskState disk : state.getCurrentDisksState().values()) {
            // Disks that already have a target snapshot are not snapshotted again, so a rerun
            // after a partial failure creates only the missing snapshots.
            if (false == disk.shouldSkip() && null == disk.getTargetCurrent()) {
                // The stop flag is checked before each snapshot starts. A null token means this
                // check never stops the loop.
                if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) {
                    throw new StoppedActionException();
                }

                String snapshot = com.ralvidex.nbr.controller.aws.utils.Snapshot.create(
                        disk.getTargetVolume(), tags.get("Ralvidex.Description"),
                        service, ticket.getStopToken(), ticket.getWatchdog()
                );

                // Built per disk from its label, source base, type and IOPS, so each snapshot
                // records how its volume was set up.
                tags.put("Ralvidex.Origin", com.ralvidex.nbr.controller.aws.utils.StringUtils.buildOrigin(
                        disk.getLabel(), disk.getSourceBase(),
                        disk.getType(), disk.getIops()
                ));
                service.applyTags(snapshot, tags);

                // Recorded right after tagging, so commit and cleanup see every snapshot made so
                // far even if a later disk fails.
                disk.setTargetCurrent(snapshot);
            }
        }

        Ec2Backup.Instance config = null;

        try {
            // The stored configuration is parsed as a protobuf Ec2Backup.Instance. A parse failure
            // becomes a plain INTERNAL_ERROR ActionException, which execute does not catch, so no
            // notification event is attached.
            config = Ec2Backup.Instance.parseFrom(FileUtils.read(state.getConfig()));
        } catch (InvalidProtocolBufferException e) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

        HashMap<String, Vm.VolumeTicket> target = new HashMap<>();

        // Ephemeral devices, devices with no disk state and skipped disks are left out. The map
        // therefore holds only disks that got a target snapshot in the loop above or in an earlier
        // run.
        for (Ec2Backup.Instance.DeviceMapping device : config.getDeviceMappingList()) {
            if (Ec2Backup.Instance.DeviceMapping.DiskType.EPHEMERAL != device.getType()) {
                if (false == state.getCurrentDisksState().containsKey(device.getId())) {
                    continue;
                }

                DiskState diskState = state.getCurrentDisksState().get(device.getId());

                if (diskState.shouldSkip()) {
                    continue;
                }

                target.put(
                        device.getDevice(),
                        new Vm.VolumeTicket()
                                .setSnapshot(diskState.getTargetCurrent())
                                .setUuid(device.getId())
                                .setDevice(device.getDevice())
                                .setIsRoot(device.getIsRootVolume())
                );
            }
        }

        // The name joins the source instance ID with a random UUID, such as i-abc-replica(uuid),
        // so repeated runs produce distinct names.
        String image = Vm.createSavepoint(
                job.getSourceVm().getInstanceId() + "-replica(" + UUID.randomUUID().toString() + ")",
                StringUtils.recoveryPointDescription(ticket.getTimestamp()),
                config, target, service, ticket.getStopToken()
        );

        // Stored before the final tagging, so the image ID is in the state even if tagging throws.
        state.setReplicaImage(image);

        // Cleared so the snapshot-only Description and Origin entries do not reach the image, and
        // Name is replaced with the job's target AMI name.
        tags.clear();

        tags.put("Ralvidex.Uuid", state.getRalvidexUuid());
        tags.put("Ralvidex.RecoveryPoint", state.getRecoveryPoint());
        tags.put("Name", job.getTargetAmiName());

        // The network tags are gathered by the source service for the source VM, but they are
        // applied to the image on the target service.
        ticket.getEc2Source().addNetworkTags(tags, job.getSourceVm());
        service.applyTags(image, tags);
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((AwsJobTicket) ticket, (ReplicationState) state);
        } catch (AwsActionException ex) {
            // Every reason names the target role. Connection failures use error170 and the rest
            // use error169. Timeout and permission failures get a localized text, CONNECTION and
            // ERROR get the message, and any other reason gets no text hint.
            switch (ex.getAwsReason()) {
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error170, ex,
                            RoleHint.target(),
                            StringHint.of(ex.getMessage())));
                    break;

                case TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error169, ex,
                            RoleHint.target(),
                            LocalizedStringHint.of("notification.error169.text.timeout")));
                    break;

                case CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error169, ex,
                            RoleHint.target(),
                            LocalizedStringHint.of("notification.error169.text.permission")));
                    break;

                case ERROR:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error169, ex,
                            RoleHint.target(),
                            StringHint.of(ex.getMessage())));
                    break;

                default:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error169, ex,
                            RoleHint.target()));
                    break;
            }

            throw ex;
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Uses the base DiskState type from the generic state, so no cast is needed. Every disk
        // that holds a target snapshot is reported.
        for (com.ralvidex.nbr.controller.state.DiskState disk : state.getCurrentDisksState().values()) {
            if (null != disk.getTargetCurrent()) {
                ticket.getWatchdog().reportRemoval(
                        new ReportRemovalRequest()
                                .setObjectType(Constants.TYPE.SNAPSHOT)
                                .setIdentifier(disk.getTargetCurrent())
                );
            }
        }
    }

    private void doCleanup(AwsJobTicket ticket, ReplicationState state) throws ActionException {
        Ec2Service service = ticket.getEc2Target();

        // Deletes each recorded target snapshot and clears it, so a repeated cleanup finds nothing
        // to delete.
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (null != disk.getTargetCurrent()) {
                Snapshot.delete(disk.getTargetCurrent(), service, ticket.getWatchdog());
                disk.setTargetCurrent(null);
            }
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((AwsJobTicket) ticket, (ReplicationState) state);
    }
}
