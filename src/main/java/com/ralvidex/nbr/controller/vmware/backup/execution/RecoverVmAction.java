/*
 * Restores a VMware virtual machine from a backup held by a source transporter. It sends a
 * read-backup request over a remote connection, reads the backup, hint, disk and file data that
 * the session handler gathered, and builds a restore ticket that creates the VM on the target. The
 * recovery state records the new VM reference and each restored disk, and cleanup destroys that VM
 * if one is recorded. When the restore fails, execute attaches a notification event chosen by
 * failure reason and then rethrows the exception.
 */
package com.ralvidex.nbr.controller.vmware.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJob;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;

public class RecoverVmAction extends ActionBase {

  /**
   * Runs in a fixed order: fetch backup metadata, validate it, build disk and file tickets, choose
   * the placement, create the VM, optionally mark it as a template, record the disks in state,
   * then decide on hot-add. Each step reads the results of the steps before it, so the order
   * cannot be changed freely.
   */
  private void doExecute(VmwareJobTicket ticket, RecoveryState state) throws ActionException {
    BackupRecoveryJob recover = ticket.getBackupRecoveryJob();

    PrimaryProtocol.Request.Builder request =
        BackupProtocolUtils.readBackupRequest(ticket, state, ticket.getSourceTransporter(),
            recover.getSourceBackupRepository(), recover.getSourceBackupObject().getIdentifier(), recover.getSourceSavepointIdentifier());

    RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());

    // Makes up to 3 connect retries, spaced by an interval given as 1*60*1000 = 60000 and
    // 5*60*1000 = 300000. The idle timeout is 5*60 = 300, written without the thousand factor. The
    // checks below read the handler after send returns, so they depend on send having filled it.
    new RemoteConnection(recover.getUuid(), handler).setConnectRetries(3).setConnectRetryInterval(1 * 60 * 1000, 5 * 60 * 1000)
                                                    .setIdleTimeout(5 * 60).send(ticket.getSourceTransporter(), request, ticket.getStopToken());

    // Both values are needed later: the backup is passed to Vm.restore and the hint supplies the
    // version, so a missing one is reported as a corrupted backup object.
    if (null == handler.getBackup() || null == handler.getHint()) {
      throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
    }

    HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<String, Vm.DiskTicket>(handler.getDisksMap().size());
    // A disk gets a ticket only if its normalized label is a key of the vdisk mapping. Disks left
    // out are not restored and are never recorded in the recovery state.
    for (String id : handler.getDisksMap().keySet()) {
      if (ticket.getRecoveryMapping().getVdiskMapping().containsKey(StringUtils.normalizeDiskLabel(handler.getDisksMap().get(id).getLabel()))) {
        disksTickets.put(id, new Vm.DiskTicket().setUuid(id).setLatestFileName(handler.getDisksMap().get(id).getDisk())
                                             .setCapacity(handler.getDisksMap().get(id).getCapacity()));
      }
    }

    // Every file hint is kept, keyed by its key, so a later hint with the same key replaces an
    // earlier one.
    HashMap<String, Vm.FileTicket> fileTickets = new HashMap<String, Vm.FileTicket>();
    for (BackupSessionHandler.FileHint file : handler.getFiles().values()) {
      fileTickets.put(file.getKey(), new Vm.FileTicket(file.getKey()).setLabel(file.getLabel()).setContent(file.getContent()));
    }

    // A full restore is requested only when the recovery type is PRODUCTION. Every other recovery
    // type yields a non-full restore.
    Vm.OperationTicket restoreTicket = new Vm.OperationTicket().setName(recover.getTargetVmName()).setNicsMap(ticket.getRecoveryMapping().getVnicMapping())
        .setDisksMap(ticket.getRecoveryMapping().getVdiskMapping()).setVmFolder(ticket.getRecoveryMapping().getVmFolder()).setDisksTickets(disksTickets)
        .setFiles(fileTickets).setDatastore(ticket.getRecoveryMapping().getDatastoreUuid())
        .setDatacenter(recover.getTargetHostInfo().getDatacenterUuid()).setGenerateMac(recover.isGenerateMac())
        .setFullRestore(recover.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION).setForceThinDisks(recover.isConvertToThinDisk())
        .setEventListener(ticket.getEvent());

    // Exactly one placement target is set, chosen by the target host type. Any other type fails
    // with NOT_SUPPORTED before anything is created on the target.
    if (recover.getTargetHostInfo().getType() == Constants.TYPE.CLUSTER) {
      restoreTicket.setCluster(recover.getTargetHostInfo().getUuid());
    } else if (recover.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL) {
      restoreTicket.setResourcePool(recover.getTargetHostInfo().getUuid());
    } else if (recover.getTargetHostInfo().getType() == Constants.TYPE.ESX) {
      restoreTicket.setHost(recover.getTargetHostInfo().getUuid());
    } else {
      throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
    }

    VmwareService service = ticket.getVmwareTarget();

    // A null reference is turned into TARGET_OBJECT_CANNOT_BE_CREATED, which execute maps to the
    // error21 event.
    ManagedObjectReference vmMor = Vm.restore(handler.getHint().getVersion(), handler.getBackup(), restoreTicket, service);
    if (vmMor == null) {
      throw new ActionException(ActionException.FailureReason.TARGET_OBJECT_CANNOT_BE_CREATED);
    }
    // The reference is stored right after creation so that cleanup can destroy the VM even if
    // template conversion or a later step throws.
    state.setRecoveredVmMor(vmMor.getValue());

    if (recover.isSourceVmTemplate()) {
      try {
        // A RemoteException while marking the VM as a template becomes
        // CONVERT_VM_TEMPLATE_FAILURE. The VMware switch in execute has no case for that reason,
        // so no event is attached to it.
        VirtualMachine vm = Vm.newObject(vmMor.getValue(), service);
        vm.markAsTemplate();
      } catch (RemoteException e) {
        throw new VmwareActionException(VmwareActionException.VmwareFailureReason.CONVERT_VM_TEMPLATE_FAILURE);
      }
    }

    // Collects the datastore names used by the restored disks. These feed the hot-add decision at
    // the end.
    HashSet<String> datastores = new HashSet<String>();
    for (Vm.DiskTicket disk : disksTickets.values()) {
      DiskState recovered = state.newDisk();
      // The target file name is read from the ticket after Vm.restore has run with it, and it is
      // stored as the disk's target current file.
      recovered.setUuid(disk.getUuid()).setTargetCurrent(disk.getTargetLatestFileName()).setCapacity(disk.getCapacity());

      String latest = disk.getLatestFileName();
      // A disk with a null or empty source file name is marked to be skipped and adds no
      // datastore. Otherwise the name between the leading '[' and the first ']' is taken, so
      // "[ds1] vm/vm.vmdk" gives substring(1, 4) = "ds1".
      if (null != latest && false == latest.isEmpty()) {
        recovered.setSourceCurrent(latest);
        // datastore name taken from a "[datastore] path" file name
        datastores.add(disk.getTargetLatestFileName().substring(1, disk.getTargetLatestFileName().indexOf(']')));
      } else {
        recovered.setShouldSkip(true);
      }
      state.addCurrentDisk(recovered);
    }

    // Hot-add is evaluated only when the ticket uses target hot-add. The call is given the target
    // transporter VM id, the collected datastores and whether the transporter mode is HOT_ADD.
    if (ticket.utilizeTargetHotAdd()) {
      state.setAllowHotAdd(Vm.requiresHotAdd(ticket.getTargetVmwareTransporter().getVmMorId(), datastores,
          JobConstants.TRANSPORTER_MODE.HOT_ADD == ticket.getTransporterMode(), service));
    }
  }

  /**
   * Wraps doExecute and attaches a notification event to a failure according to its reason.
   * VMware-specific reasons are matched first. A reason with no case in its switch is rethrown
   * with no event set by this method.
   */
  @Override
  public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    try {
      doExecute((VmwareJobTicket) ticket, (RecoveryState) state);
    } catch (VmwareActionException ex) {
      switch (ex.getVmwareReason()) {
        case TIMEOUT:
        case CONNECTION:
          // Timeout and connection failures share error15 and carry the target role hint.
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.target()));
          break;
        case INSUFFICIENT_RESOURCES:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error233, ex));
          break;
        case NO_DISK_SPACE:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
          break;
        case ALREADY_EXISTS:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error29, ex));
          break;
        case FILE_NAME_TOO_LONG:
        case INVALID_NAME:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error35, ex));
          break;
        case FILE_TOO_LARGE:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error37, ex,
              StringHint.of(StringUtils.extractDatastoreName((String) ex.getHint()))));
          break;
        case RESTRICTED_TO_MANAGEMENT:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex, RoleHint.target()));
          break;
      }
      throw ex;
    } catch (ActionException ex) {
      switch (ex.getReason()) {
        case INVALID_ADDRESS:
        case TRANSPORTER_CONNECTION_REFUSED:
        case TRANSPORTER_CONNECTION_TIMEDOUT:
        case TRANSPORTER_CONNECTION:
          // The four connection-level failures share one branch. It picks novpn2 when the ticket
          // has a direct-connect transporter and error13 otherwise, with the source role hint in
          // both cases.
          if (ticket.hasDirectConnectTransporter()) {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.source()));
          } else {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.source()));
          }
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
        case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
        case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_PERM:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
          break;
        // A read-only repository is reported with the same error6 event as a permission failure.
        case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
          break;
        case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
          break;
        case TRANSPORTER_BACKUP_OBJECT_MISSING:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
          break;
        case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
        // A missing restore point and a corrupted disk share error71, which is created without a
        // role hint.
        case TRANSPORTER_BACKUP_DISK_CORRUPTED:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
          break;
        case TRANSPORTER_INTERNAL_ERROR:
        case TRANSPORTER_RESOURCES_ERROR:
        case TRANSPORTER_PROTOCOL_ERROR:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_IO:
        case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
          break;
        case TARGET_OBJECT_CANNOT_BE_CREATED:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error21, ex));
          break;
      }
      // The exception is always rethrown, so the caller still sees the failure and this method
      // only adds the event.
      throw ex;
    }
  }

  /**
   * Destroys the VM recorded by doExecute, if any, and clears the reference so that a second call
   * does nothing. When nothing was recorded, for example because the restore failed before the VM
   * was created, no call reaches the target.
   */
  @Override
  public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    if (null != ((RecoveryState) state).getRecoveredVmMor()) {
      Vm.destroy(((RecoveryState) state).getRecoveredVmMor(), ((VmwareJobTicket) ticket).getVmwareTarget(), null);
      ((RecoveryState) state).setRecoveredVmMor(null);
    }
  }
}
