/*
 * Launches an EC2 instance from a replica savepoint image, after checking that the image belongs
 * to the job's last savepoint. execute runs doExecute. If doExecute throws an AwsActionException,
 * execute attaches a notification event chosen by the failure reason and rethrows it. doExecute
 * turns the image's block-device mappings into per-device volume tickets, launches the instance,
 * records its id in the RecoveryState, optionally stops it and then tags it. cleanup reads that
 * recorded id, deletes the instance through the same source service and clears the id.
 */
package com.ralvidex.nbr.controller.aws.replication.execution;

import com.amazonaws.services.ec2.model.BlockDeviceMapping;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Tag;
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

public class CreateInstanceAction extends ActionBase implements IAction
{
  /**
   * Everything here goes through the source EC2 service, both the image lookup and the launch.
   */
  private void doExecute(AwsJobTicket ticket, RecoveryState state) throws ActionException
  {
    AwsEc2InstanceRecoveryJob recover = ticket.getInstanceRecoveryJob();
    Ec2Service service = ticket.getEc2Source();

    // Fetch recovery point image
    Image source = Vm.newImage(recover.getSourceAmiId(), service);
    // A null image ends in INVALID_OBJECT. execute has no case for that reason, so it falls to the
    // default branch and gets error169 with the target role hint.
    if(null == source) throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);

    // Check by recovery point tag whether the image matches the job's last savepoint
    String tag = source.getTags().stream()
        .filter(val -> val.getKey().equals("Ralvidex.RecoveryPoint"))
        .map(Tag::getValue)
        .findFirst().orElse("");
    // An image tagged with a different savepoint is rejected before any instance is launched.
    if (false == recover.getLastSavepointUuid().equals(tag)) {
      throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT);
    }

    HashMap<String, Vm.VolumeTicket> volumes = new HashMap<>();
    for(BlockDeviceMapping mapping : source.getBlockDeviceMappings()) {
      String device = mapping.getDeviceName();
      // Non-EBS devices get a ticket without a volume type
      if(null == mapping.getEbs()) {
        // Non-EBS devices are still put in the map, so the launch sees every device in the image.
        volumes.put(device, new Vm.VolumeTicket().setDevice(device).setType(null));
        continue;
      }

      Vm.VolumeTicket volume = new Vm.VolumeTicket().setDevice(device);

      // Each value in the job's volume mapping is a capacity in GB. A device that is missing from
      // the mapping, or mapped to null, is kept in the map but marked to be skipped.
      if(false != recover.getVolumeMapping().containsKey(device) &&
      null != recover.getVolumeMapping().get(device)) {
        Integer iops = null;

        volume.setCapacityGb(recover.getVolumeMapping().get(device)).setSnapshot(mapping.getEbs().getSnapshotId());

        // With magnetic conversion iops stays null, so only the image mapping's IOPS can apply
        // further down.
        if(ticket.convertToMagnetic()) {
          volume.setType("standard");
        }
        else {
          // Origin tag holds colon-separated fields; the third is the volume type, the fourth the IOPS
          String[] origin = Snapshot.newObject(mapping.getEbs().getSnapshotId(), service)
              .getTags().stream()
              .filter(val -> val.getKey().equals("Ralvidex.Origin"))
              .map(Tag::getValue).findFirst()
              .orElse("").split(":");

          // The origin tag is split on ':'. For example "a:b:io1:3000" splits into four fields,
          // giving type io1 and IOPS 3000. A value with only two fields falls back to the
          // mapping's volume type and leaves IOPS unset.
          if(origin.length > 2) volume.setType(origin[2]);
          else volume.setType(mapping.getEbs().getVolumeType());

          if(origin.length > 3) {
            // A non-numeric fourth field leaves iops null, so the mapping's IOPS is used instead.
            try { iops = Integer.valueOf(origin[3]); } catch (NumberFormatException ignore) { iops = null; }
          }
        }

        // IOPS is set only for types that Vm.isIopVolume accepts, and the value from the snapshot
        // tag wins over the one from the image mapping.
        if(Vm.isIopVolume(volume.getType())) {
          if(null != iops) volume.setIops(iops);
          else if(null != mapping.getEbs().getIops()) volume.setIops(mapping.getEbs().getIops());
        }

        // When the mapping gives no delete-on-termination flag, the ticket keeps its own default.
        if(null != mapping.getEbs().getDeleteOnTermination()) {
          volume.setDeleteOnTermination(mapping.getEbs().getDeleteOnTermination());
        }
      }
      else volume.setShouldSkip(true);

      volumes.put(device, volume);
    }

    Vm.OperationTicket operation = new Vm.OperationTicket()
        .setInstanceType(recover.getTargetInstanceType())
        .setPublicKey(recover.getTargetKeyPairName())
        .setVolumes(volumes)
        .setNetworkInterfaces(recover.getNetworkInterfaces());

    // The stop token is passed along so a stop request can interrupt the launch.
    String recovered = Vm.launch(recover.getSourceAmiId(), operation,
        service, ticket.getStopToken());

    // The id is stored right after the launch, so cleanup can delete the instance if stopping or
    // tagging fails later.
    state.setRecoveredInstance(recovered);

    if(false == recover.isPowerVmOn()) {
      try {
        // A failed stop is only logged, and the job goes on to tagging the instance.
        Vm.stop(recovered, service, ticket.getStopToken());
      } catch (ActionException ex) {
        PluginInfoService.getService().info(PluginInfoService.Component.AWS, "Failed to stop recovered instance");
      }
    }

    HashMap<String, String> tags = new HashMap<>(2);
    tags.put("Name", recover.getTargetInstanceName());
    tags.put("Ralvidex.Description", MessageFormat.format(
        "Recovered by {0} on {1}. Do not delete if not sure.",
        PluginInfoService.getService().getProductName(),
        ticket.getTimestamp()));
    service.applyTags(recovered, tags);
  }

  @Override
  public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    try {
      doExecute((AwsJobTicket) ticket, (RecoveryState) state);
    }
    catch (AwsActionException ex) {
      // CONNECTION gets error170 with the target role and the message. TIMEOUT, CREDENTIALS, ERROR
      // and INVALID_IP_ADDRESS get error168 with a text hint. Every other reason gets error169.
      switch (ex.getAwsReason()) {
        case CONNECTION: {
          ex.setEvent(ticket.getEvent().create(
              NotificationService.ID.error170,
              ex,
              RoleHint.target(),
              StringHint.of(ex.getMessage())));
          break;
        }
        case TIMEOUT: {
          ex.setEvent(ticket.getEvent().create(
              NotificationService.ID.error168,
              ex,
              LocalizedStringHint.of("notification.error168.text.timeout")
          ));
          break;
        }
        case CREDENTIALS: {
          ex.setEvent(ticket.getEvent().create(
              NotificationService.ID.error168,
              ex,
              LocalizedStringHint.of("notification.error168.text.permission")));
          break;
        }
        case ERROR: {
          ex.setEvent(ticket.getEvent().create(
              NotificationService.ID.error168,
              ex,
              StringHint.of(ex.getMessage())));
          break;
        }
        case INVALID_IP_ADDRESS: {
          ex.setEvent(ticket.getEvent().create(
              NotificationService.ID.error168,
              ex,
              LocalizedStringHint.of("notification.error168.text.invalid.ip.address")
          ));
          break;
        }
        default: {
          ex.setEvent(ticket.getEvent().create(
              NotificationService.ID.error169,
              ex,
              RoleHint.target()));
          break;
        }
      }
      // The same exception is rethrown, now carrying its event, so the caller still sees the
      // failure.
      throw ex;
    }
  }

  private void doCleanup(AwsJobTicket ticket, RecoveryState state) throws ActionException {
    if (null != state.getRecoveredInstance()) {
      // Deletion uses the source service, the same one the launch in doExecute used.
      Ec2Service service = ticket.getEc2Source();
      // If deletion returns false, the instance is reported to the watchdog as created, so the
      // leftover object stays tracked.
      if (false == Vm.delete(state.getRecoveredInstance(), service)) {
        ticket.getWatchdog().reportCreation(
            new ReportCreationRequest()
                .setObjectType(Constants.TYPE.INSTANCE)
                .setIdentifier(state.getRecoveredInstance())
                .setRoleHint(service.getRole()));
      }
      // Clearing the id makes a second cleanup call do nothing.
      state.setRecoveredInstance(null);
    }
  }

  @Override
  public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    doCleanup((AwsJobTicket) ticket, (RecoveryState) state);
  }

}
