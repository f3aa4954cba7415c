/*
 * Rebuilds a replication's disk list from an existing target AMI. It loads the image, adopts the
 * image's uuid tag into the state when that tag is present, and creates one DiskState per EBS
 * block device mapping. Each disk's target base is the mapping's snapshot, and its source base is
 * the EBS volume attached to the source instance under the same device name. The stop flag is
 * checked before each mapping. An AwsActionException gets a notification event and is rethrown; a
 * StoppedActionException is rethrown without one.
 */
package com.ralvidex.nbr.controller.aws.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.UUID;

import software.amazon.awssdk.services.ec2.model.BlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.Tag;

public class RestoreReplicationAction extends ActionBase implements IAction {

    private void restoreFromImage(AwsJobTicket ticket, ReplicationState state) throws ActionException {
        AwsEc2ReplicationJob replicate = (AwsEc2ReplicationJob)ticket.getReplicationJob();
        Ec2Service service = ticket.getEc2Target();
        // A null image lookup fails as INVALID_OBJECT before any disk is added.
        Image target = Vm.newImage(replicate.getTargetAmi().getAmiId(), service);
        if (null == target) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
        }

        String uuid = target.tags().stream()
                .filter(val -> val.key().equals("Ralvidex.Uuid"))
                .map(Tag::value)
                .findFirst()
                .orElse(null);
        // If the image has no uuid tag, the state keeps the uuid it already had.
        if (null != uuid) state.setRalvidexUuid(uuid);

        // The source instance is read through the source connection, while the image comes from
        // the target connection.
        Instance source = Vm.newObject(replicate.getSourceVm().getInstanceId(), ticket.getEc2Source());
        for (BlockDeviceMapping mapping : target.blockDeviceMappings()) {
            // A stop request is checked before each mapping, so disks added on earlier iterations
            // stay in the state when a StoppedActionException ends the loop.
            if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) {
                throw new StoppedActionException();
            }

            // Mappings without EBS data, such as instance store devices, produce no disk state.
            if (null == mapping.ebs()) {
                continue;
            }

            // The source volume is matched by device name among the source's EBS mappings; if the
            // image has /dev/sdf but the source instance no longer does, the source base is null.
            String origin = source.blockDeviceMappings().stream()
                    .filter(val -> null != val.ebs() && val.deviceName().equals(mapping.deviceName()))
                    .map(val -> val.ebs().volumeId())
                    .findFirst()
                    .orElse(null);

            DiskState volume = state.newDisk();
            volume.setUuid(UUID.randomUUID().toString())
                    .setLabel(mapping.deviceName())
                    .setSourceBase(origin)
                    .setTargetBase(mapping.ebs().snapshotId())
                    .setCapacity(mapping.ebs().volumeSize().intValue() * 1024L * 1024L * 1024L); // Gigabytes

            state.addDiskState(volume);
        }
    }

    @Override
    public void execute(JobTicket iticket, ExecutionState<?> istate)
        throws ActionException
    {
        try {
            restoreFromImage((AwsJobTicket)iticket, (ReplicationState)istate);
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (AwsActionException ex) {
            // CONNECTION uses error170, and every other reason uses error169 with a
            // reason-specific hint; there is no SAVEPOINT_MISSING case here, so that reason falls
            // to the default.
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
}
