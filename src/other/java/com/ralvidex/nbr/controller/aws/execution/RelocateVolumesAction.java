/*
 * Moves a recovery's target EBS volumes into the Availability Zone of the EC2 instance the
 * transporter runs on. It compares the zone taken from the ticket with that instance's placement,
 * describes every non-skipped target volume in a single call, and passes only the volumes found in
 * another zone to Ec2Service.relocateVolumes. After relocation it copies tags, deletes each old
 * volume, reports the new volume and any leftover snapshot to the watchdog, and points the disk
 * state at the new volume id. execute wraps this work and attaches a notification event to AWS
 * failures before rethrowing them.
 */
package com.ralvidex.nbr.controller.aws.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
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

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesResponse;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.Volume;

/**
 * Keeps no fields, so all input and output passes through the ticket and the execution state.
 */
public class RelocateVolumesAction extends ActionBase {
    /**
     * Returns early, with no volume calls, when the agent already sits in the target zone;
     * otherwise fails with INVALID_OBJECT unless the describe response accounts for every listed
     * volume.
     */
    private void doExecute( AwsJobTicket ticket, ExecutionState state ) throws ActionException {
        // We must relocate volumes to the same AZ where agent instance is located
        Ec2Service service = ticket.getEc2Target();
        // Zone the volumes must end up in; each described volume's availabilityZone is compared
        // with this string.
        String zone = ticket.extractTargetAvailabilityZone();
        // Looks up the transporter's instance id to read its current placement.
        Instance instance = Vm.newObject(
                service.getTransporter().getInstanceId(), service);
        if ( instance.placement().availabilityZone().equals(zone) ) {
            // Agent is in the same zone, nothing to move
            return;
        }

        // Check volumes in current zone
        ArrayList<String> origins = new ArrayList<>(state.getCurrentDisksState().size());
        // Skipped disks are left out here and again in the second loop, so both loops see the same
        // set and the size check below can compare counts.
        for ( DiskState volume : state.getCurrentDisksState().values() ) {
            if ( volume.shouldSkip() ) continue;
            origins.add(volume.getTargetVolume());
        }
        DescribeVolumesResponse result = null;
        // Any SDK failure is converted by Ec2Service.translateException and thrown in its place.
        try {
            result = service.getConnection().describeVolumes(DescribeVolumesRequest.builder()
                    .volumeIds(origins)
                    .build());
        } catch ( SdkException aex ) {
            throw Ec2Service.translateException(aex);
        }
        // Requires one described volume per requested id; a null or short answer, e.g. 3 ids asked
        // and 2 returned, falls to the else branch and fails with INVALID_OBJECT.
        if ( null != result && null != result.volumes()
                && result.volumes().size() == origins.size() ) {
            ArrayList<Vm.VolumeTicket> volumes = new ArrayList<>(
                    state.getCurrentDisksState().size());
            for ( DiskState volume : state.getCurrentDisksState().values() ) {
                if ( volume.shouldSkip() ) continue;
                // Matches the described volume by id; if none matches, the action fails instead of
                // relocating an unknown volume.
                Volume source = result.volumes().stream()
                        .filter(val -> val.volumeId().equals(volume.getTargetVolume()))
                        .findFirst()
                            .orElseThrow(() -> new AwsActionException(
                                    AwsActionException.AwsFailureReason.INVALID_OBJECT));
                if ( source.availabilityZone().equals(zone) ) continue; // Volume is in the needed AZ
                // The ticket carries what relocation needs to rebuild the volume: type, size in
                // GiB, IOPS (0 when the volume reports none) and the source tags, keyed by the
                // disk uuid so the state entry can be found again afterwards.
                volumes.add(new Vm.VolumeTicket()
                        .setUuid(volume.getUuid())
                        .setVolume(volume.getTargetVolume())
                        .setType(source.volumeTypeAsString())
                        .setCapacityGb(source.size().intValue())
                        .setIops(null != source.iops() ? source.iops().intValue() : 0)
                        .setTags(source.tags()));
            }
            // Every volume is already in the target zone, so nothing is relocated and the state
            // stays as it is.
            if ( volumes.isEmpty() ) return;
            // Relocate volumes
            service.relocateVolumes(volumes, zone,
                    MessageFormat.format("Created by {0} on {1}. Do not delete this snapshot if not sure.",
                            PluginInfoService.getService().getCreatedByName(), ticket.getTimestamp()),
                    ticket.getStopToken());
            // Get volumes to changes in state and cleanup after relocation
            for ( Vm.VolumeTicket volume : volumes ) {
                // Apply tags from original (source) volume
                if ( null != volume.getTags() )
                    service.applyTags(volume.getVolume(), volume.getTags());
                // Cleanup original (source) volume
                try {
                    // The old volume id is read from state before the update at the bottom of this
                    // loop; after that update, the same lookup would return the new volume.
                    String origin = state.getCurrentDisksState().get(
                            volume.getUuid()).getTargetVolume();
                    // Only a deletion that returns true is reported to the watchdog as a removal;
                    // a false result leaves the old volume unreported.
                    if ( service.deleteVolume(origin, false) ) {
                        ticket.getWatchdog().reportRemoval(new ReportRemovalRequest()
                                .setObjectType(Constants.TYPE.VOLUME)
                                .setIdentifier(origin));
                    }
                } catch ( ActionException ignore ) { // IGNORE
                    // A cleanup failure is only logged, so the remaining steps for this volume and
                    // the later volumes still run.
                    PluginInfoService.getService().error(
                            PluginInfoService.Component.AWS, ignore);
                }
                // Report temporary snapshot left after relocation
                if ( null != volume.getSnapshot() ) {
                    // When the ticket holds a snapshot id after relocation, that snapshot is
                    // reported as created with the target role so the watchdog tracks it.
                    ticket.getWatchdog().reportCreation(new ReportCreationRequest()
                            .setObjectType(Constants.TYPE.SNAPSHOT)
                            .setIdentifier(volume.getSnapshot())
                            .setRoleHint(service.getRole()));
                }
                // Report relocated volume
                ticket.getWatchdog().reportCreation(new ReportCreationRequest()
                        .setObjectType(Constants.TYPE.VOLUME)
                        .setIdentifier(volume.getVolume())
                        .setRoleHint(service.getRole()));
                // Update state
                state.getCurrentDisksState().get(volume.getUuid())
                        .setTargetVolume(volume.getVolume());
            }
        } else throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
    }

    /**
     * Casts to the AWS ticket and recovery state. For an AwsActionException it sets an event by
     * reason: CONNECTION uses error170 with the target role and message, TIMEOUT and CREDENTIALS
     * use error171 with localized text, ERROR uses error171 with the message, and any other reason
     * uses error171 alone. The exception is then rethrown, and other ActionExceptions pass through
     * with no event.
     */
    @Override
    public void execute( JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state ) throws ActionException {
        try {
            doExecute((AwsJobTicket) ticket, (RecoveryState) state);
        } catch ( AwsActionException ex ) {
            switch ( ex.getAwsReason() ) {
                case CONNECTION: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error170, ex,
                            RoleHint.target(), StringHint.of(ex.getMessage())));
                    break;
                }
                case TIMEOUT: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error171, ex,
                            LocalizedStringHint.of("notification.error171.text.timeout")));
                    break;
                }
                case CREDENTIALS: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error171, ex,
                            LocalizedStringHint.of("notification.error171.text.permission")));
                    break;
                }
                case ERROR: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error171, ex,
                            StringHint.of(ex.getMessage())));
                    break;
                }
                default: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error171, ex));
                    break;
                }
            }
            throw ex;
        }
    }
}
