/*
 * Rebuilds a replica VM on a Proxmox target from a stored backup and records per-disk replication
 * state for the copy steps that follow. execute reads the backup's description over a remote
 * transporter connection and keeps only disks whose label appears in the job's disk mapping. It
 * then creates or reuses the target VM through Vm.replicateFromBackup, resolves its disks, and
 * decides for each disk whether its diff base is rebuilt, inherited, used or discarded. Failures
 * are tagged with a notification event before being rethrown. cleanup acts only when the state
 * holds a target VM: a VM this run made is destroyed if confirmed, an existing target is rolled
 * back to a savepoint, and the recorded target VM is then cleared.
 */
package com.ralvidex.nbr.controller.proxmox.replication.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.plugins.proxmox.job.replication.backup.BackupReplicationJob;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineResponse;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler.DiskHint;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException.ProxmoxFailureReason;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.proxmox.utils.Vm.DiskTicket;
import com.ralvidex.nbr.controller.proxmox.utils.Vm.OperationTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.HashMap;
import java.util.UUID;

public class RecoverVmAction extends ActionBase {

   /**
    * Steps run in a fixed order: read the backup metadata, build disk tickets, obtain the target
    * VM, record it in state, resolve its disks, then fill one DiskState per ticket.
    */
   private void doExecute(ProxmoxJobTicket ticket, ReplicationState state) throws ActionException {
      BackupReplicationJob replicateFromBackup = ticket.getReplicateFromBackupJob();

      // The request points at the job's last backup savepoint in the source repository, read
      // through the source transporter.
      PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state,
            ticket.getSourceTransporter(),
            replicateFromBackup.getSourceBackupRepository(),
            replicateFromBackup.getSourceBackupObject().getIdentifier(),
            replicateFromBackup.getLastBackupSavepointUuid());

      RecoverVmSessionHandler sessionHandler = new RecoverVmSessionHandler(request.getId());
      // Connection attempts are retried 3 times, with a retry interval given as 60000 to 300000 ms
      // (one to five minutes). The handler's results are read right after send returns.
      new RemoteConnection(replicateFromBackup.getUuid(), sessionHandler)
            .setConnectRetries(3).setConnectRetryInterval(1000 * 60, 1000 * 60 * 5).setIdleTimeout(300)
            .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

      // Without both the backup and the hint there is nothing to rebuild from, so the backup
      // object is reported as corrupted.
      if(null == sessionHandler.getBackup() || null == sessionHandler.getHint()) {
         throw new ActionException(FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
      }

      state.setCurrentBlockSize(sessionHandler.getBlockSize());

      // Tickets are keyed by disk label, and disks whose label is absent from the job's vdisk
      // mapping are left out. The base file name is set to the source disk uuid so the loop below
      // can look the disk up again in the same map. If two disks share a label, the later put
      // wins, and HashMap iteration order decides which one that is.
      HashMap<String, DiskTicket> disksTickets = new HashMap<>(sessionHandler.getDisksMap().size());

      for(String uuid : sessionHandler.getDisksMap().keySet()) {
         if(replicateFromBackup.getMappingInfo().getVdiskMapping().containsKey(sessionHandler.getDisksMap().get(uuid).getLabel())) {
            disksTickets.put(
                  sessionHandler.getDisksMap().get(uuid).getLabel(),
                  new DiskTicket()
                        .setUuid(uuid)
                        .setBaseFileName(uuid)
                        .setLatestFileName(sessionHandler.getDisksMap().get(uuid).getDisk())
                        .setCapacity(sessionHandler.getDisksMap().get(uuid).getCapacity())
                        .setLabel(sessionHandler.getDisksMap().get(uuid).getLabel()));
         }
      }

      // Bundles everything Vm.replicateFromBackup needs: target name, host and node, NIC, VLAN and
      // disk mappings, the disk tickets, pool, stop token and event listener.
      OperationTicket replicateTicket = new OperationTicket()
            .setName(replicateFromBackup.getTargetVmName())
            .setHost(replicateFromBackup.getTargetHostInfo().getHost())
            .setNodeId(replicateFromBackup.getTargetHostInfo().getNodeId())
            .setNicsMap(replicateFromBackup.getMappingInfo().getVnicMapping())
            .setVlanSpecs(replicateFromBackup.getMappingInfo().getVnicVlanMapping())
            .setDisksMap(replicateFromBackup.getMappingInfo().getVdiskMapping())
            .setDisksTickets(disksTickets)
            .setPoolId(replicateFromBackup.getMappingInfo().getPoolId())
            .setStopToken(ticket.getStopToken())
            .setEventListener(ticket.getEvent());

      GetVirtualMachineResponse getVirtualMachineResponse = null;
      ProxmoxService targetService = ticket.getProxmoxTarget();

      // The ActionException thrown inside is itself caught by the Throwable handler, so every
      // failure in this block surfaces as INVALID_ARGUMENT. When the job names no target VM, the
      // ticket keeps no VM and a new one is expected to be made.
      try {
         if (null != replicateFromBackup.getTargetVm()) {
            // The Proxmox vm id is derived from the stored identifier and looked up on the target
            // node.
            String vmId = ProxmoxIdentifierUtil.getVmId(replicateFromBackup.getTargetVm().getIdentifier());
            getVirtualMachineResponse = targetService.getVirtualMachine(new GetVirtualMachineRequest(replicateFromBackup.getTargetHostInfo().getNodeId(), vmId, false));
            if (null == getVirtualMachineResponse || null == getVirtualMachineResponse.getVirtualMachine()) {
               throw new ActionException(FailureReason.INVALID_ARGUMENT);
            }

            replicateTicket.setVm(getVirtualMachineResponse.getVirtualMachine());
         }
      } catch(Throwable e) {
         throw new ActionException(FailureReason.INVALID_ARGUMENT, e);
      }

      // The backup's stored VM config is applied to the target; a response without a VM config
      // means no usable target VM exists.
      GetVirtualMachineConfigResponse targetVmConfig = Vm.replicateFromBackup(replicateTicket,  sessionHandler.getBackup().getConfig(), targetService, ticket.getTargetProxmoxTransporter());
      if(null == targetVmConfig.getVmConfig()) {
         throw new ActionException(FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED);
      }

      // From this point on, cleanup sees a target VM in state and will destroy or roll it back on
      // failure.
      state.setTargetVm(targetVmConfig.getVmConfig().getUuid());

      // Runs before the loop below, which reads each ticket's target file names and its skip and
      // NBD flags.
      Vm.resolveTargetDisks(
            replicateTicket, targetVmConfig, targetService, replicateFromBackup.getTargetHostInfo().getNodeId());

      for(DiskTicket disk : disksTickets.values()) {
         @SuppressWarnings("unlikely-arg-type")
         DiskState activeDisk = state.newDisk();

         // Looked up by base file name, which holds the source disk uuid set when the ticket was
         // built.
         DiskHint diskHint = sessionHandler.getDisksMap().get(disk.getBaseFileName());
         if(null == diskHint) {
            PluginInfoService.getService().debug(Component.PROXMOX, "Disk \"{0}\" is removed from VM", disk.getBaseFileName());

            // A disk missing from the backup is skipped with DISCARD, and the base id is carried
            // over from the previous disk state for the same uuid.
            activeDisk.setUuid(disk.getUuid())
                  .setShouldSkip(true)
                  .setBaseId(state.getDisksState().get(disk.getUuid()).getBaseId())
                  .setBaseAction(DiffBaseAction.DISCARD);

            state.addCurrentDisk(activeDisk);
         } else {
            String latestSnapshot = sessionHandler.getDisksMap().get(disk.getBaseFileName()).getDisk();

            PluginInfoService.getService().debug(Component.PROXMOX,
                  "{0} : Backup disk: latest file name: {1}, label: {2}",
                  ticket.getUuid(), sessionHandler.getDisksMap().get(disk.getBaseFileName()).getDisk(),
                  sessionHandler.getDisksMap().get(disk.getBaseFileName()).getLabel());

            activeDisk.setUuid(disk.getUuid())
                  .setSourceCurrent(latestSnapshot)
                  .setTargetBase(disk.getTargetBaseFileName())
                  .setTargetCurrent(disk.getTargetLatestFileName())
                  .setCapacity(disk.getCapacity())
                  .setShouldSkip(disk.shouldSkip());

            // A fresh random base id is the default; branches below replace it with the previous
            // run's id when one is known.
            activeDisk
                  .setSourceDiskUuid(disk.getBaseFileUuid())
                  .setLabel(disk.getLabel())
                  .setBaseId(UUID.randomUUID().toString());

            // For example, on a first run into an existing target VM, a disk with no prior state
            // keeps its random id and gets REBUILD. On a later run with prior state and a usable
            // base file, it inherits base id, action and both base names. If the base file is not
            // usable, it keeps the old id and target base but is forced to REBUILD. A disk with no
            // prior state outside those cases gets USE.
            if (false == disk.shouldSkip()) {
               if ((state.isFirstRun() && null != replicateFromBackup.getTargetVm()) || disk.forceRebuild()) {
                  if (state.getDisksState().containsKey(disk.getUuid())) {
                     activeDisk.setBaseId(state.getDisksState().get(disk.getUuid()).getBaseId());
                  }

                  activeDisk.setBaseAction(DiffBaseAction.REBUILD);
               } else if (state.getDisksState().containsKey(disk.getUuid())) {
                  DiskState prevDiskState = state.getDisksState().get(disk.getUuid());
                  if (state.canUseBaseFile()) {
                     activeDisk
                           .setBaseId(prevDiskState.getBaseId())
                           .setBaseAction(prevDiskState.getBaseAction())
                           .setSourceBase(prevDiskState.getSourceBase())
                           .setTargetBase(prevDiskState.getTargetBase());
                  } else {
                     activeDisk
                           .setBaseId(prevDiskState.getBaseId())
                           .setBaseAction(DiffBaseAction.REBUILD)
                           .setTargetBase(prevDiskState.getTargetBase());
                  }
               } else {
                  activeDisk.setBaseAction(DiffBaseAction.USE);
                  }
            } else {
               // Skipped disks are still recorded, with DISCARD as their base action.
               activeDisk.setBaseAction(DiffBaseAction.DISCARD);
            }

            PluginInfoService.getService().debug(Component.PROXMOX, "{0} : Active disk, source base: {1}, source current: {2}, target base: {3}, target current {4}, action base: {5}, baseId: {6}",
                  ticket.getUuid(), activeDisk.getSourceBase(), activeDisk.getSourceCurrent(),
                  activeDisk.getTargetBase(), activeDisk.getTargetCurrent(), activeDisk.getBaseAction().name(),
                  activeDisk.getBaseId());

            // Whether NBD is mounted on the target comes straight from the disk ticket resolved
            // earlier.
            activeDisk.setShouldMountNbdOnTarget(disk.shouldMountNbd());

            state.addCurrentDisk(activeDisk);
         }
      }

   }

   @Override
   public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
      try {
         doExecute((ProxmoxJobTicket) ticket, (ReplicationState) state);
      } catch(ProxmoxActionException ex) {
         // Every Proxmox-specific reason currently reaches default and is rethrown unchanged,
         // without an event.
         switch(ex.getProxmoxReason()) {
         default:
            throw ex;
         }
      } catch(StoppedActionException ex) {
         throw ex;
      } catch(ActionException ex) {
         // Each known reason gets a notification event, most marked with the source role hint;
         // reasons not listed are rethrown with no event.
         switch(ex.getReason()) {
         case INVALID_ADDRESS:
         case TRANSPORTER_CONNECTION_REFUSED:
         case TRANSPORTER_CONNECTION_TIMEDOUT:
         case TRANSPORTER_CONNECTION:
            // Connection failures choose a different event depending on whether the ticket has a
            // direct-connect transporter.
            if(ticket.hasDirectConnectTransporter()) {
               ex.setEvent(ticket.getEvent().create(ID.novpn2, ex, RoleHint.source()));
            } else {
               ex.setEvent(ticket.getEvent().create(ID.error13, ex, RoleHint.source()));
            }
            break;
         case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
         case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
         case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
            ex.setEvent(ticket.getEvent().create(ID.error52, ex, RoleHint.source()));
            break;
         case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
            ex.setEvent(ticket.getEvent().create(ID.error99, ex, RoleHint.source()));
            break;
         case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
            ex.setEvent(ticket.getEvent().create(ID.error100, ex, RoleHint.source()));
            break;
         case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
         case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
            ex.setEvent(ticket.getEvent().create(ID.error5, ex, RoleHint.source()));
            break;
         case TRANSPORTER_BACKUP_REPOSITORY_PERM:
         case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
            ex.setEvent(ticket.getEvent().create(ID.error6, ex, RoleHint.source()));
            break;
         case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
            ex.setEvent(ticket.getEvent().create(ID.error85, ex, RoleHint.source()));
            break;
         case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
            ex.setEvent(ticket.getEvent().create(ID.error8, ex, RoleHint.source()));
            break;
         case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
            ex.setEvent(ticket.getEvent().create(ID.error98, ex, RoleHint.source()));
            break;
         case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
            ex.setEvent(ticket.getEvent().create(ID.joex141, ex));
            break;
         case TRANSPORTER_BACKUP_OBJECT_MISSING:
            ex.setEvent(ticket.getEvent().create(ID.error4, ex, RoleHint.source()));
            break;
         case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
         case TRANSPORTER_BACKUP_DISK_CORRUPTED:
            ex.setEvent(ticket.getEvent().create(ID.error71, ex));
            break;
         case TRANSPORTER_INTERNAL_ERROR:
         case TRANSPORTER_RESOURCES_ERROR:
         case TRANSPORTER_PROTOCOL_ERROR:
            ex.setEvent(ticket.getEvent().create(ID.error16, ex, RoleHint.source()));
            break;
         case TRANSPORTER_BACKUP_REPOSITORY_IO:
         case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
            ex.setEvent(ticket.getEvent().create(ID.error17, ex));
            break;
         case TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT:
            ex.setEvent(ticket.getEvent().create(ID.error320, ex, RoleHint.source()));
            break;
         default:
            break;
         }

         throw ex;
      } catch(Exception e) {
         throw new ProxmoxActionException(ProxmoxFailureReason.GENERIC, e.getMessage());
      }
   }

   /**
    * Reached from cleanup only when state holds a target VM, so the else branch runs exactly when
    * the job names an existing target VM.
    */
   private void doCleanup(ProxmoxJobTicket ticket, ReplicationState state) throws ActionException {
      BackupReplicationJob replicateFromBackup = ticket.getReplicateFromBackupJob();
      ProxmoxService targetService = ticket.getProxmoxTarget();

      // With no target VM configured on the job, the VM in state was made by this run and is the
      // one to remove.
      if(null == replicateFromBackup.getTargetVm() && state.getTargetVm() != null) {
         try {
            String node = replicateFromBackup.getTargetHostInfo().getNodeId();
            // Only a VM confirmed to be the one this run created is destroyed.
            if (Vm.isConfirmedVm(state.getTargetVm(), node, targetService)) {
               targetService.destroyVm(new VirtualMachineRequest(node, ProxmoxIdentifierUtil.getVmId(state.getTargetVm())), false, false);
            } else {
               PluginInfoService.getService().warn(Component.PROXMOX,
                     "Not destroying VM \"{0}\" on node \"{1}\": it is not confirmed to be the replica this run created.", state.getTargetVm(), node);
            }
         } catch(Exception ex) {
            // Errors are logged rather than rethrown so the target VM in state is still cleared
            // below.
            PluginInfoService.getService().error(Component.PROXMOX, ex);
         }
      } else {
         // The state's rollback point takes priority over the job's last savepoint uuid. For
         // example, rollback point null and savepoint "s1" gives a rollback to "s1"; both null
         // skips the revert.
         String point = null;

         if(null != state.getRollbackPoint()) {
            point = state.getRollbackPoint();
         } else if(null != replicateFromBackup.getLastSavepointUuid()) {
            point = replicateFromBackup.getLastSavepointUuid();
         }

         if(null != point) {
            try {
               String vmId = ProxmoxIdentifierUtil.getVmId(replicateFromBackup.getTargetVm().getIdentifier());
               String node = ticket.getReplicateFromBackupJob().getTargetHostInfo().getNodeId();

               // The snapshot config JSON repeats node, vmid and snapshot name and is passed along
               // with them.
               JsonObject vmSnapshotConfig = new JsonObject();
               vmSnapshotConfig.addProperty("node", node);
               vmSnapshotConfig.addProperty("vmid", vmId);
               vmSnapshotConfig.addProperty("snapname", point);
               Vm.rollbackVmToSnapshot(targetService, node, vmId, point, vmSnapshotConfig.toString());
            } catch (Exception ex) {
               // A failed rollback is logged only, so cleanup still finishes.
               PluginInfoService.getService().error(Component.PROXMOX, ex);
            }
         } else {
            PluginInfoService.getService().warn(Component.GENERAL, "Missing replica savepoint UUID, VM revert is skipped...");
         }
      }

      // Clearing unconditionally makes a second cleanup call a no-op, since cleanup checks this
      // field first.
      state.setTargetVm(null);
   }

   @Override
   public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
      // Nothing to undo when no target VM was ever recorded, for example when execute failed
      // before the VM config step.
      if(null != ((ReplicationState)state).getTargetVm()) {
         doCleanup((ProxmoxJobTicket) ticket, (ReplicationState) state);
      }
   }

}
