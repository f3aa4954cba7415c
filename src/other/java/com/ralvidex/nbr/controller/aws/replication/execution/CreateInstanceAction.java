/*
 * Launches a recovered EC2 instance from the job's source AMI, but only after checking that the
 * AMI's recovery-point tag matches the job's last savepoint UUID. doExecute builds one volume
 * ticket per device name in the image's block device mappings and launches the instance. It then
 * records the instance ID in the recovery state, stops the instance if the job asks for that, and
 * tags it. execute attaches a notification event to AWS failures before rethrowing them. cleanup
 * deletes the recorded instance and reports it to the watchdog if the delete fails.
 */
package com.ralvidex.nbr.controller.aws.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.RecoveryState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Snapshot;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.text.MessageFormat;
import java.util.HashMap;

import software.amazon.awssdk.services.ec2.model.BlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Tag;

public class CreateInstanceAction extends ActionBase implements IAction {
    private void doExecute(AwsJobTicket ticket, RecoveryState state) throws ActionException {
        AwsEc2InstanceRecoveryJob job = ticket.getInstanceRecoveryJob();
        Ec2Service service = ticket.getEc2Source();
        Image image = Vm.newImage(job.getSourceAmiId(), service);

        // A missing image uses the same INVALID_OBJECT reason as a recovery-point mismatch.
        if (null == image) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
        }

        // Check for savepoint uuid
        String last = image.tags().stream()
                .filter((v)->v.key().equals("Ralvidex.RecoveryPoint"))
                .map(Tag::value)
                .findFirst().orElse("");
        // Any mismatch here aborts before any volume ticket is built or any instance is launched.
        if (false == job.getLastSavepointUuid().equals(last)) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
        }
        // Keyed by device name, so each device of the image gets one ticket: a bare one for
        // non-EBS devices, a skip ticket for unmapped ones, or a fully filled one.
        HashMap<String, Vm.VolumeTicket> deviceVolumes = new HashMap<>();

        for (BlockDeviceMapping device : image.blockDeviceMappings()) {
            String mount = device.deviceName();

            if (null == device.ebs()) {
                // Do not operate non-ebs volumes
                deviceVolumes.put(mount, new Vm.VolumeTicket().setDevice(mount).setType(null));
                continue;
            }

            Vm.VolumeTicket volume = new Vm.VolumeTicket().setDevice(mount);

            // A device that is missing from the job's volume mapping, or mapped to null, still
            // gets a ticket. That ticket is marked shouldSkip and gets no capacity, snapshot or
            // type.
            if (
                false == job.getVolumeMapping().containsKey(mount) ||
                null == job.getVolumeMapping().get(mount)
            ) {
                volume.setShouldSkip(true);
                deviceVolumes.put(mount, volume);
                continue;
            }

            Integer iops = null;

            // The capacity comes from the job's mapping, not from the image, so the recovered
            // volume can differ in size from its snapshot.
            volume
                    .setCapacityGb(job.getVolumeMapping().get(mount))
                    .setSnapshot(device.ebs().snapshotId());

            // Converting to magnetic forces the standard type and never reads the origin tag, so
            // iops stays null in this branch.
            if (ticket.convertToMagnetic()) {
                volume.setType("standard");
            } else {
                // The snapshot's origin tag is split on colons: field 2 gives the volume type and
                // field 3 the IOPS. For example, fields label:base:io1:3000 give type io1 and iops
                // 3000. An absent tag gives a single field, so the type falls back to the image
                // mapping's type.
                String[] origin = Snapshot.newObject(device.ebs().snapshotId(), service).tags().stream()
                        .filter((v)->v.key().equals("Ralvidex.Origin"))
                        .map(Tag::value)
                        .findFirst().orElse("").split(":");
                if (origin.length > 2) {
                    volume.setType(origin[2]);
                } else {
                    volume.setType(device.ebs().volumeTypeAsString());
                }

                // A non-numeric IOPS field is ignored, which leaves iops null so the image
                // mapping's IOPS can be used below.
                if (origin.length > 3) {
                    try {
                        iops = Integer.valueOf(origin[3]);
                    } catch (NumberFormatException ignore) {}
                }
            }

            // IOPS are set only for types that Vm.isIopVolume accepts. A value parsed from the
            // origin tag wins over the image mapping's IOPS; if neither exists, the ticket's IOPS
            // stay unset.
            if (Vm.isIopVolume(volume.getType())) {
                if (null != iops) {
                    volume.setIops(iops);
                } else if (null != device.ebs().iops()) {
                    volume.setIops(device.ebs().iops());
                }
            }

            // Copied only when the image states it, so otherwise the ticket keeps its own default.
            if (null != device.ebs().deleteOnTermination()) {
                volume.setDeleteOnTermination(device.ebs().deleteOnTermination());
            }

            deviceVolumes.put(mount, volume);
        }

        Vm.OperationTicket operation = new Vm.OperationTicket()
                .setInstanceType(job.getTargetInstanceType())
                .setPublicKey(job.getTargetKeyPairName())
                .setVolumes(deviceVolumes)
                .setNetworkInterfaces(job.getNetworkInterfaces());

        String vm = Vm.launch(job.getSourceAmiId(), operation, service, ticket.getStopToken());

        // Stored right after launch, so cleanup can still delete the instance if the stop or the
        // tagging below throws.
        state.setRecoveredInstance(vm);

        // A failed stop is only logged at info level, and the instance is still tagged. The action
        // succeeds with the instance left running.
        if (false == job.isPowerVmOn()) {
            try {
                Vm.stop(vm, service, ticket.getStopToken());
            } catch (ActionException failed) {
                PluginInfoService.getService().info(
                        PluginInfoService.Component.AWS,
                        "Failed to stop recovered instance"
                );
            }
        }

        // The name and description tags are applied last. If applyTags throws, the instance stays
        // recorded in the state for cleanup.
        HashMap<String, String> tags = new HashMap<>(2);

        tags.put("Name", job.getTargetInstanceName());
        tags.put(
                "Ralvidex.Description",
                MessageFormat.format(
                    "Recovered by {0} on {1}. Do not delete if not sure.",
                    PluginInfoService.getService().getCreatedByName(), ticket.getTimestamp()
                )
        );

        service.applyTags(vm, tags);
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Only an AwsActionException gets an event attached; any other ActionException passes
        // through unchanged.
        try {
            doExecute((AwsJobTicket) ticket, (RecoveryState) state);
        } catch (AwsActionException ex) {
            // Connection failures and unlisted reasons name the target role, using error170 and
            // error169. The other listed reasons use error168, with either a localized text key or
            // the exception message.
            switch (ex.getAwsReason()) {
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error170, ex,
                            RoleHint.target(),
                            StringHint.of(ex.getMessage())));
                    break;

                case TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error168, ex,
                            LocalizedStringHint.of("notification.error168.text.timeout")));
                    break;

                case CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error168, ex,
                            LocalizedStringHint.of("notification.error168.text.permission")));
                    break;

                case ERROR:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error168, ex,
                            StringHint.of(ex.getMessage())));
                    break;

                case INVALID_IP_ADDRESS:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error168, ex,
                            LocalizedStringHint.of("notification.error168.text.invalid.ip.address")));
                    break;

                case INVALID_OBJECT:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error168, ex,
                            StringHint.of(ex.getMessage())));
                    break;

                default:
                    ex.setEvent(ticket.getEvent().create(
                            NotificationService.ID.error169, ex,
                            RoleHint.target(),
                            StringHint.of(ex.getMessage())));
                    break;
            }

            // Rethrown with its event attached, so the caller still sees the failure.
            throw ex;
        }
    }

    private void doCleanup(AwsJobTicket ticket, RecoveryState state) throws ActionException {
        // With no recorded instance this does nothing, so it has no effect after a failed launch
        // or a second cleanup.
        if (null != state.getRecoveredInstance()) {
            Ec2Service target = ticket.getEc2Source();

            // If delete returns false, a creation report with the instance ID and the source
            // service's role is sent to the watchdog.
            if (false == Vm.delete(state.getRecoveredInstance(), target)) {
                ticket.getWatchdog().reportCreation(
                        new ReportCreationRequest()
                                .setObjectType(Constants.TYPE.INSTANCE)
                                .setIdentifier(state.getRecoveredInstance())
                                .setRoleHint(target.getRole())
                );
            }

            // Cleared whether or not the delete worked, so a repeated cleanup does nothing.
            state.setRecoveredInstance(null);
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        doCleanup((AwsJobTicket) ticket, (RecoveryState) state);
    }
}
