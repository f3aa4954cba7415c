/*
 * Builds a savepoint image on the target EC2 service from fresh snapshots of the replica volumes.
 * execute first snapshots and tags each non-skipped disk. It then reads the replication metadata,
 * registers an image from those snapshots and tags the image. The snapshot ids are kept in each
 * DiskState's targetCurrent, which the three phases share: execute sets them, commit reports each
 * one to the watchdog for removal, and cleanup deletes each one and clears it. As in the instance
 * action, an AwsActionException gets a notification event attached before it is rethrown.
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

public class CreateSavepointAction extends ActionBase implements IAction
{
  private void doExecute(AwsJobTicket ticket, ReplicationState state) throws ActionException {
    AwsEc2ReplicationJob replicate = ticket.getReplicationJob();
    // One map serves two tag sets. The first is the five snapshot tags: Name, Description,
    // RecoveryPoint, Uuid and Origin. It is cleared later and refilled for the image.
    HashMap<String, String> tags = new HashMap<>(5);

    tags.put("Name", StringUtils.recoveryPointName(ticket.getTimestamp()));
    tags.put("Ralvidex.Description",
        MessageFormat.format("Created by {0} on {1}. Do not delete this snapshot if not sure.",
        PluginInfoService.getService().getProductName(), ticket.getTimestamp()));
    tags.put("Ralvidex.RecoveryPoint", state.getRecoveryPoint());
    tags.put("Ralvidex.Uuid", state.getRalvidexUuid());

    Ec2Service service = ticket.getEc2Target(); // All snapshots are created on target

    // Create temporary snapshots of replica volumes
    for (DiskState volume : state.getCurrentDisksState().values()) {
      // Skip disks marked as skipped and those already snapshotted
      if(!volume.shouldSkip()) {
        // A disk that already has targetCurrent is not snapshotted again, so a rerun after a
        // partial failure does not make duplicates.
        if(null == volume.getTargetCurrent()) {
          // The stop flag is checked before each snapshot, so a stop takes effect between volumes.
          if(null != ticket.getStopToken() && ticket.getStopToken().getStopFlag())
            throw new StoppedActionException();

          String snapshot = Snapshot.create(volume.getTargetVolume(),
              tags.get("Ralvidex.Description"),
              service, ticket.getStopToken(), ticket.getWatchdog());
          // Origin is overwritten for each volume before tagging, so each snapshot carries its own
          // value. CreateInstanceAction later splits this value on ':' and reads the third field
          // as the type and the fourth as the IOPS.
          tags.put("Ralvidex.Origin", com.ralvidex.nbr.controller.aws.utils.StringUtils.buildOrigin(
              volume.getLabel(),
              volume.getSourceBase(),
              volume.getType(),
              volume.getIops()));

          service.applyTags(snapshot, tags);
          // Recording the snapshot lets cleanup delete it and lets a rerun skip this disk.
          volume.setTargetCurrent(snapshot);
        }
      }
    }

    // Read replication metadata
    Ec2Backup.Instance config = null;
    // A parse failure becomes INTERNAL_ERROR as a plain ActionException. execute catches only
    // AwsActionException, so no event is attached to it.
    try { config = Ec2Backup.Instance.parseFrom(FileUtils.read(state.getConfig())); }
    catch (InvalidProtocolBufferException e) { throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR); }

    // Create volume descriptions from replication metadata
    HashMap<String, Vm.VolumeTicket> volumes = new HashMap<>();
    for(Ec2Backup.Instance.DeviceMapping mapping: config.getDeviceMappingList()) {
      // Ephemeral devices, ids with no disk state and skipped disks all get no volume ticket, so
      // the image covers only the snapshotted volumes.
      if(Ec2Backup.Instance.DeviceMapping.DiskType.EPHEMERAL == mapping.getType()) continue;
      if(false == state.getCurrentDisksState().containsKey(mapping.getId())) continue;
      DiskState volume = state.getCurrentDisksState().get(mapping.getId());
      if(volume.shouldSkip()) continue;

      volumes.put(mapping.getDevice(),  new Vm.VolumeTicket()
          .setSnapshot(volume.getTargetCurrent())
          .setUuid(mapping.getId())
          .setDevice(mapping.getDevice())
          .setIsRoot(mapping.getIsRootVolume()));
    }

    // Create savepoint image from all snapshots, returns image id
    String image = Vm.createSavepoint(replicate.getSourceVm().getInstanceId() + "-replica(" + UUID.randomUUID().toString() + ")",
        StringUtils.recoveryPointDescription(ticket.getTimestamp()),
        config, volumes, service, ticket.getStopToken());
    state.setReplicaImage(image);

    // Apply tags to recovery point image
    tags.clear();
    tags.put("Ralvidex.Uuid", state.getRalvidexUuid());
    tags.put("Ralvidex.RecoveryPoint", state.getRecoveryPoint());
    tags.put("Name", replicate.getTargetAmiName());
    // The source service adds network tags based on the source VM, while the tags themselves are
    // applied on the target.
    ticket.getEc2Source().addNetworkTags(tags, replicate.getSourceVm());
    service.applyTags(image, tags);
  }

  @Override
  public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    try {
      doExecute((AwsJobTicket) ticket, (ReplicationState) state);
    }
    catch (AwsActionException ex) {
      // Apart from CONNECTION, which gets error170, every reason gets error169 with the target
      // role hint. Only TIMEOUT, CREDENTIALS and ERROR also get a text hint.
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
              NotificationService.ID.error169,
              ex,
              RoleHint.target(),
              LocalizedStringHint.of("notification.error169.text.timeout")
          ));
          break;
        }
        case CREDENTIALS: {
          ex.setEvent(ticket.getEvent().create(
              NotificationService.ID.error169,
              ex,
              RoleHint.target(),
              LocalizedStringHint.of("notification.error169.text.permission")));
          break;
        }
        case ERROR: {
          ex.setEvent(ticket.getEvent().create(
              NotificationService.ID.error169,
              ex,
              RoleHint.target(),
              StringHint.of(ex.getMessage())));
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
      throw ex;
    }
  }

  @Override
  public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    // commit only reports each snapshot to the watchdog for removal. It neither deletes the
    // snapshots nor clears targetCurrent.
    for(com.ralvidex.nbr.controller.state.DiskState volume : state.getCurrentDisksState().values()) {
      if (null != volume.getTargetCurrent())
        ticket.getWatchdog().reportRemoval(
            new ReportRemovalRequest()
                .setObjectType(Constants.TYPE.SNAPSHOT)
                .setIdentifier(volume.getTargetCurrent()));
    }
  }

  private void doCleanup(AwsJobTicket ticket, ReplicationState state) throws ActionException {
    Ec2Service service = ticket.getEc2Target();

    for(DiskState volume : state.getCurrentDisksState().values()) {
      if(null != volume.getTargetCurrent()) {
        // Deletion uses the target service, where the snapshots were created.
        Snapshot.delete(volume.getTargetCurrent(), service, ticket.getWatchdog());
        // Clearing the id makes a repeated cleanup do nothing and makes the next execute take
        // fresh snapshots.
        volume.setTargetCurrent(null);
      }
    }
  }

  @Override
  public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    doCleanup((AwsJobTicket) ticket, (ReplicationState) state);
  }

}
