/*
 * Moves the target disks' volumes into the availability zone the job asks for when the target
 * transporter instance sits in a different zone. It describes every non-skipped disk's target
 * volume through EC2. For each volume outside the destination zone it builds a ticket with type,
 * size, IOPS and tags, and relocateVolumes creates the replacements. For each replacement it
 * reapplies the original tags, deletes the original volume, reports the new volume and any
 * snapshot on the ticket to the watchdog, and stores the new id as the disk's target volume.
 * execute requires a RecoveryState and turns AWS failures into notification events.
 */
package com.ralvidex.nbr.controller.aws.execution;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.Volume;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.state.ExecutionState;
import com.ralvidex.nbr.controller.aws.state.RecoveryState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;

import java.text.MessageFormat;
import java.util.ArrayList;

public class RelocateVolumesAction extends ActionBase {
    
    private void doExecute(AwsJobTicket ticket, ExecutionState state) throws ActionException {
        Ec2Service target = ticket.getEc2Target();
        
        String destinationAvailabilityZone = ticket.extractTargetAvailabilityZone();
        
        String instanceAvailabilityZone = Vm.newObject(target.getTransporter().getInstanceId(), target)
                .getPlacement().getAvailabilityZone();
        
        // The zone check is made against the transporter instance first, and only when its zone
        // differs are the volumes read.
        if (instanceAvailabilityZone.equals(destinationAvailabilityZone)) {
            return;
        }
        
        // Holds the target volume ids of non-skipped disks in map order; the second loop below
        // walks the same map with the same skip rule.
        ArrayList<String> origins = new ArrayList<>(state.getCurrentDisksState().size());
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (disk.shouldSkip()) {
                continue;
            }
            origins.add(disk.getTargetVolume());
        }
        
        DescribeVolumesResult result = null;
        try {
            result = target.getConnection().describeVolumes(new DescribeVolumesRequest().withVolumeIds(origins));
        } catch (AmazonClientException ex) {
            // SDK client errors are converted by translateException and thrown, so execute can map
            // them by reason.
            throw Ec2Service.translateException(ex);
        }
        // Every requested id must come back: three ids with only two described volumes, for
        // example, fail as INVALID_OBJECT before anything is moved.
        if (null == result 
                || null == result.getVolumes() 
                || result.getVolumes().size() != origins.size()) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
        }
        
        ArrayList<Vm.VolumeTicket> volumes = new ArrayList<>(state.getCurrentDisksState().size());
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (disk.shouldSkip()) {
                continue;
            }
            // Each disk's volume is looked up by id in the described set, and a missing match also
            // fails as INVALID_OBJECT.
            Volume volume = result.getVolumes().stream()
                    .filter(val -> val.getVolumeId().equals(disk.getTargetVolume()))
                    .findFirst().orElseThrow(() -> new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT));
            // Volumes already in the destination zone stay where they are, so only some of the
            // disks may be relocated.
            if (volume.getAvailabilityZone().equals(destinationAvailabilityZone)) {
                continue;
            }
            // The ticket starts from the original volume id and copies the described volume's
            // type, size and tags; a volume with no IOPS value gets 0.
            volumes.add(new Vm.VolumeTicket()
                    .setUuid(disk.getUuid())
                    .setVolume(disk.getTargetVolume())
                    .setType(volume.getVolumeType())
                    .setCapacityGb(volume.getSize())
                    .setIops((null != volume.getIops()) ? volume.getIops() : 0)
                    .setTags(volume.getTags()));
        }
        
        // Nothing is left to move when every non-skipped volume is already in the destination
        // zone.
        if (volumes.isEmpty()) {
            return;
        }
        
        // The description passed here names the product and the job timestamp, and the stop token
        // is passed through to the move.
        target.relocateVolumes(volumes, destinationAvailabilityZone,
                MessageFormat.format("Created by {0} on {1}. Do not delete this snapshot if not sure.", 
                        PluginInfoService.getService().getProductName(), ticket.getTimestamp()),
                ticket.getStopToken());
        
        // After relocation each ticket's volume field holds the new volume, which receives the
        // original's tags; null tags skip tagging.
        for (Vm.VolumeTicket volume : volumes) {
            if (volume.getTags() != null) {
                target.applyTags(volume.getVolume(), volume.getTags());
            }
            
            try {
                // The original id is read from disk state, which still holds it until
                // setTargetVolume at the end of this iteration; reading it after that line would
                // return the new id.
                String originalVolume = state
                        .getCurrentDisksState()
                        .get(volume.getUuid())
                        .getTargetVolume();
                // deleteVolume gets false as its second argument. A removal is reported only on a
                // true result, and a failed delete is only logged, so the original can remain
                // while the loop continues.
                if (target.deleteVolume(originalVolume, false)) {
                    ticket.getWatchdog().reportRemoval(
                            new ReportRemovalRequest()
                                .setObjectType(Constants.TYPE.VOLUME)
                                .setIdentifier(originalVolume));
                }
            } catch (ActionException ignore) {
                PluginInfoService.getService().error(PluginInfoService.Component.AWS, ignore);
            }
            
            // A snapshot left on the ticket is reported for later removal under the target role.
            if (null != volume.getSnapshot()) {
                ticket.getWatchdog().reportCreation(
                        new ReportCreationRequest()
                            .setObjectType(Constants.TYPE.SNAPSHOT)
                            .setIdentifier(volume.getSnapshot())
                            .setRoleHint(target.getRole()));
            }
            // The new volume is reported even when deleting the original failed, and it then
            // replaces the original id in the disk state.
            ticket.getWatchdog().reportCreation(
                    new ReportCreationRequest()
                        .setObjectType(Constants.TYPE.VOLUME)
                        .setIdentifier(volume.getVolume())
                        .setRoleHint(target.getRole()));
            
            state.getCurrentDisksState().get(volume.getUuid()).setTargetVolume(volume.getVolume());
        }
    }
    
    @Override
    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        try {
            // Any state type other than RecoveryState fails with ClassCastException before
            // doExecute runs.
            doExecute((AwsJobTicket) ticket, (RecoveryState) state);
        } catch (AwsActionException ex) {
            // CONNECTION gets error170 with the target role hint. Every other reason gets
            // error171: TIMEOUT and CREDENTIALS with a localized timeout or permission text, ERROR
            // with the message, and others with no hints. Plain ActionExceptions pass through with
            // no event.
            switch (ex.getAwsReason()) {
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error170, ex, new Hint[] {
                        RoleHint.target(),
                        StringHint.of(ex.getMessage())
                    }));
                    break;
                case TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error171, ex, new Hint[] {
                        LocalizedStringHint.of("notification.error171.text.timeout")
                    }));
                    break;
                case CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error171, ex, new Hint[] {
                        LocalizedStringHint.of("notification.error171.text.permission")
                    }));
                    break;
                case ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error171, ex, new Hint[] {
                        StringHint.of(ex.getMessage())
                    }));
                    break;
                default:            
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error171, ex, new Hint[] {
                    }));
                    break;
            }
            throw ex;
        }
    }

}
