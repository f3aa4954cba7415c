/*
 * Rebuilds a replication state's disk list from the target AMI recorded in the job. The image is
 * loaded through the target connection, and its Uuid tag, when present, is taken over into the
 * state. The source instance is then loaded through the source connection. For each EBS mapping in
 * the image, a new DiskState is added, linking the image's snapshot to the source volume at the
 * same device name. A stop request ends the loop, and AWS failures get a notification event before
 * being rethrown.
 */
package com.ralvidex.nbr.controller.aws.replication.execution;

import com.amazonaws.services.ec2.model.BlockDeviceMapping;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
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

public class RestoreReplicationAction extends ActionBase implements IAction {

    /**
     * Fills the state with one DiskState per EBS device of the target AMI.
     */
    private void restoreFromImage(AwsJobTicket job, ReplicationState state) throws ActionException {
        AwsEc2ReplicationJob app = job.getReplicationJob();
        Ec2Service service = job.getEc2Target();

        // The AMI is loaded through the target connection. When no image is returned, the run
        // fails with INVALID_OBJECT.
        Image target = Vm.newImage(app.getTargetAmi().getAmiId(), service);
        if (null == target) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
        }

        // If the image carries a Ralvidex.Uuid tag, it replaces the state's value so later snapshots
        // keep the same id; without the tag the existing value stays.
        String uuid = target.getTags().stream().filter(t -> t.getKey().equals("Ralvidex.Uuid")).map(Tag::getValue).findFirst().orElse(null);
        if (null != uuid) {
            state.setRalvidexUuid(uuid);
        }

        // The source instance is needed to find, for each device name, which source volume the
        // image's snapshot came from.
        Instance source = Vm.newObject(app.getSourceVm().getInstanceId(), job.getEc2Source());
        for (BlockDeviceMapping mapping : target.getBlockDeviceMappings()) {
            // The stop flag is checked before each mapping, so a stop request ends the loop with
            // the disks added so far already in the state.
            if (null != job.getStopToken() && job.getStopToken().getStopFlag()) {
                throw new StoppedActionException();
            }

            // Mappings without EBS data have no snapshot or size, and are left out.
            if (null == mapping.getEbs()) {
                continue;
            }

            // The source volume is matched by device name. When the instance has no EBS device
            // with that name, origin stays null.
            String origin = source.getBlockDeviceMappings().stream().filter(i -> null != i.getEbs() && i.getDeviceName().equals(mapping.getDeviceName())).map(i -> i.getEbs().getVolumeId()).findFirst().orElse(null);
            DiskState volume = state.newDisk();
            // The image gives its size in GiB, which is turned into bytes. For example, 8 GiB
            // becomes 8 × 1,073,741,824 = 8,589,934,592. The disk also gets a fresh random uuid.
            volume.setUuid(UUID.randomUUID().toString()).setLabel(mapping.getDeviceName()).setSourceBase(origin).setTargetBase(mapping.getEbs().getSnapshotId()).setCapacity(mapping.getEbs().getVolumeSize() * (1024L * 1024L * 1024L));
            state.addDiskState(volume);
        }
    }

    /**
     * A stop is passed on unchanged, ahead of the AwsActionException handler. Other AWS failures
     * get a notification event chosen by their reason.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            restoreFromImage((AwsJobTicket) ticket, (ReplicationState) state);
        } catch (StoppedActionException e) {
            throw e;
        } catch (AwsActionException an) {
            switch (an.getAwsReason()) {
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

            throw an;
        }
    }

}
