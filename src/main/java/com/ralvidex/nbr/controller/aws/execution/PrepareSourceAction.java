/*
 * Creates temporary volumes from the source snapshot of every disk not marked to skip, in the
 * availability zone of the source transporter instance, and records each volume id on its
 * DiskState as the source volume. Each created volume is also reported to the job watchdog, both
 * on success and after a failed restore. execute maps AWS failures to notification events. commit
 * and cleanup both run doCleanup, which deletes the recorded source volumes and clears them from
 * the disk state whatever the outcome.
 */
package com.ralvidex.nbr.controller.aws.execution;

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
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class PrepareSourceAction extends ActionBase {
    
    private void doExecute(AwsJobTicket ticket, ExecutionState state) throws ActionException {
        // Each ticket carries the disk's uuid, which ties the volume id that restoreVolumes fills
        // in back to the right DiskState.
        ArrayList<Vm.VolumeTicket> volumes = new ArrayList<>();
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (false == disk.shouldSkip()) {
                volumes.add(new Vm.VolumeTicket()
                        .setUuid(disk.getUuid())
                        .setSnapshot(disk.getSourceSnapshot())
                        .setType(ticket.getTemporaryVolumeType()));
            }
        }
        
        Ec2Service source = ticket.getEc2Source();
        try {
            // All volumes go to the transporter instance's availability zone; with no non-skipped
            // disks, restoreVolumes is still called, with an empty list.
            source.restoreVolumes(volumes, Vm.newObject(source.getTransporter().getInstanceId(), source).getPlacement().getAvailabilityZone());
        } catch (ActionException ex) {
            // On this path the disk states are never updated, so doCleanup will not delete these
            // partial volumes, and the watchdog report is their only record.
            for (Vm.VolumeTicket volume : volumes) {
                if (null != volume.getVolume()) { // Volumes created before the failure are reported for later removal
                    ticket.getWatchdog().reportCreation(
                            new ReportCreationRequest()
                                .setObjectType(Constants.TYPE.VOLUME)
                                .setIdentifier(volume.getVolume())
                                .setRoleHint(source.getRole()));
                }
            }
            throw ex;
        }

        // The same two tags go on every volume: a Name holding the job uuid, and a description
        // holding the product name and the job timestamp.
        HashMap<String, String> tags = new HashMap<>(2);
        tags.put("Name", MessageFormat.format("Temporary volume {0}", ticket.getUuid()));
        tags.put("Ralvidex.Description", 
                MessageFormat.format("Created by {0} on {1}. Do not delete this volume if not sure.", 
                        PluginInfoService.getService().getProductName(), ticket.getTimestamp())
        );
        
        // Every volume is reported for removal and stored on its disk before any tagging, so a
        // failure while tagging still leaves each created volume known to cleanup.
        for (Vm.VolumeTicket volume : volumes) {
            // Report for its later removal
            ticket.getWatchdog().reportCreation(
                    new ReportCreationRequest()
                        .setObjectType(Constants.TYPE.VOLUME)
                        .setIdentifier(volume.getVolume())
                        .setRoleHint(source.getRole()));

            // The get cannot miss, because each uuid was taken from this same disk map in the
            // first loop.
            state.getCurrentDisksState().get(volume.getUuid()).setSourceVolume(volume.getVolume());
        }
        // If applyTags throws, doExecute stops and the remaining volumes stay untagged, but each
        // of them is already tracked.
        for (Vm.VolumeTicket volume : volumes) {
            source.applyTags(volume.getVolume(), tags);
        }
    }
    
    @Override
    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        try {
            doExecute((AwsJobTicket) ticket, (ExecutionState) state);
        } catch (AwsActionException ex) {
            // CONNECTION gets error170 with the target role hint. TIMEOUT and CREDENTIALS get
            // error163 with a localized timeout or permission text, ERROR gets error163 with no
            // hints, and other reasons get error169 with the source role hint. Plain
            // ActionExceptions leave execute unchanged.
            switch (ex.getAwsReason()) {
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error170, ex, new Hint[] {
                        RoleHint.target(),
                        StringHint.of(ex.getMessage())
                    }));
                    break;
                case TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error163, ex, new Hint[] {
                        LocalizedStringHint.of("notification.error163.text.timeout")
                    }));
                    break;
                case CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error163, ex, new Hint[] {
                        LocalizedStringHint.of("notification.error163.text.permission")
                    }));
                    break;
                case ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error163, ex, new Hint[0]));
                    break;                    
                default:            
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error169, ex, new Hint[] {
                        RoleHint.source(),
                        StringHint.of(ex.getMessage()),
                    }));
                    break;
            }
            throw ex;
        }
    }
    
    /**
     * Only disks with a recorded source volume are touched. deleteVolume gets true as its second
     * argument, and a removal is reported only when it returns true, so a false result leaves the
     * creation report standing.
     */
    private void doCleanup(AwsJobTicket ticket, ExecutionState state) throws ActionException {
        Ec2Service source = ticket.getEc2Source();
        for (DiskState disk : state.getCurrentDisksState().values()) {
            if (null != disk.getSourceVolume()) {
                try {
                    if (source.deleteVolume(disk.getSourceVolume(), true)) {
                        ticket.getWatchdog().reportRemoval(
                                new ReportRemovalRequest()
                                    .setObjectType(Constants.TYPE.VOLUME)
                                    .setIdentifier(disk.getSourceVolume()));
                    }
                } catch (ActionException ignore) {
                    // A failed delete is logged as a warning, and the loop goes on to the
                    // remaining disks.
                    PluginInfoService.getService().warn(PluginInfoService.Component.AWS, ignore);
                }
                // Cleared even after a failed or declined delete, so a later doCleanup call will
                // not try the same volume again.
                disk.setSourceVolume(null);
            }
        }
    }
    
    @Override
    public void commit(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        // The same removal runs on commit and on cleanup, so temporary volumes are removed after
        // success and failure alike; an ActionException is logged as an error, not rethrown.
        try {
            doCleanup((AwsJobTicket) ticket, (ExecutionState) state);
        } catch (ActionException ignore) {
            PluginInfoService.getService().error(PluginInfoService.Component.AWS, ignore);
        }
    }

    @Override
    public void cleanup(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        try {
            doCleanup((AwsJobTicket) ticket, (ExecutionState) state);
        } catch (ActionException ignore) {
            PluginInfoService.getService().error(PluginInfoService.Component.AWS, ignore);
        }
    }
    
}
