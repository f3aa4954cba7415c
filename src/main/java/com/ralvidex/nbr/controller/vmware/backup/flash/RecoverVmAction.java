/*
 * Restores a virtual machine from a backup read through a source transporter, gives it a temporary
 * snapshot and, on cleanup, destroys it if it is still flash booted. execute casts the ticket and
 * state and runs doExecute, which fetches backup metadata over a RemoteConnection, builds a
 * Vm.OperationTicket, restores the VM and possibly its disks, then takes the snapshot.
 * FlashBootState carries the recovered VM reference from doExecute to doCleanup, so cleanup acts
 * only after a restore has returned one. Failures of recognized reasons get a notification event
 * attached before being rethrown.
 */
package com.ralvidex.nbr.controller.vmware.backup.flash;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.vmware.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.utils.Snapshot;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;
import java.util.Map;

public class RecoverVmAction extends ActionBase {
  /**
   * Steps run in a fixed order: read backup metadata, build the restore ticket, restore the VM,
   * restore disks when none were ticketed up front, then snapshot. Each step depends on results of
   * the one before, such as the VM reference that the disk restore and snapshot need.
   */
  private void doExecute(VmwareJobTicket ticket, FlashBootState state) throws ActionException {
    VmBootJob boot = ticket.getBackupFlashBootJob();
    PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state,
        ticket.getSourceTransporter(),
        boot.getSourceBackupRepository(),
        boot.getBackupObject(),
        boot.getSavepointIdentifier());

    RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());
    // Connection is retried up to 3 times, with the retry interval bounded between 60000 and
    // 300000 ms; the idle timeout is given as 300. The handler collects the backup, version hint,
    // files and disk descriptions from the reply.
    new RemoteConnection(boot.getUuid(), handler)
      .setConnectRetries(3)
      .setConnectRetryInterval(1 * 60 * 1000L, 5 * 60 * 1000L)
      .setIdleTimeout(5 * 60)
      .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

    // The hint supplies the version passed to Vm.restore and the backup supplies the data, so both
    // are required; a missing one is reported as a corrupted backup object, which execute turns
    // into error72.
    if (null == handler.getBackup() || null == handler.getHint()) {
      throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
    }

    HashMap<String, Vm.DiskTicket> disksTickets;
    // For an ESX target, disk tickets are built before the restore with no VM, so the per-host
    // current-file lookup is skipped; for other targets the map starts empty and is filled after
    // the VM exists and its host can be read.
    if (boot.getTargetHostInfo().getType() == Constants.TYPE.ESX) {
      disksTickets = getDisksTickets(ticket, state, handler, null);
    } else {
      disksTickets = new HashMap<>();
    }

    HashMap<String, Vm.FileTicket> fileTickets = new HashMap<>();
    // One file ticket per file hint, keyed by the hint key; a repeated key keeps only the last
    // hint.
    for (BackupSessionHandler.FileHint file : handler.getFiles().values()) {
      fileTickets.put(file.getKey(), new Vm.FileTicket(file.getKey()).setLabel(file.getLabel()).setContent(file.getContent()));
    }

    // calculate other attributes to restore base VM
    Vm.OperationTicket restoreTicket = new Vm.OperationTicket()
      .setName(boot.getTargetVmName())
      .setNicsMap(ticket.getRecoveryMapping().getVnicMapping())
      .setDisksMap(ticket.getRecoveryMapping().getVdiskMapping())
      .setDisksTickets(disksTickets)
      .setFiles(fileTickets)
      .setDatastore(ticket.getRecoveryMapping().getDatastoreUuid())
      .setDatacenter(boot.getTargetHostInfo().getDatacenterUuid())
      .setVmFolder(ticket.getRecoveryMapping().getVmFolder())
      .setGenerateMac(boot.isGenerateMac())
      .setFullRestore(boot.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION)
      .setStopToken(ticket.getStopToken());
    // The target type selects exactly one placement attribute; any other type fails with
    // NOT_SUPPORTED before anything is restored.
    if (boot.getTargetHostInfo().getType() == Constants.TYPE.CLUSTER) {
      restoreTicket.setCluster(boot.getTargetHostInfo().getUuid());
    } else if (boot.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL) {
      restoreTicket.setResourcePool(boot.getTargetHostInfo().getUuid());
    } else if (boot.getTargetHostInfo().getType() == Constants.TYPE.ESX) {
      restoreTicket.setHost(boot.getTargetHostInfo().getUuid());
    } else {
      throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
    }

    // restore base VM
    ManagedObjectReference vmMor = Vm.restore(handler.getHint().getVersion(), handler.getBackup(), restoreTicket, ticket.getVmwareTarget());
    // Stored before disks and snapshot so that a failure in those later steps still leaves a
    // reference for cleanup to destroy.
    state.setRecoveredVmMor(vmMor.getValue());

    // check if disks should be restored
    VirtualMachine vm = Vm.newObject(vmMor.getValue(), ticket.getVmwareTarget());
    // Empty for cluster and resource pool targets, and also for an ESX target whose disks matched
    // no mapping; in both cases tickets are recomputed now using the recovered VM's host.
    if (disksTickets.isEmpty()) {
      disksTickets = getDisksTickets(ticket, state, handler, vm);
      restoreTicket.setDisksTickets(disksTickets);
      Vm.restoreDisks(vmMor.getValue(), handler.getBackup(), restoreTicket, ticket.getVmwareTarget());
    }

    // The snapshot name derives from the ticket UUID and its description from the ticket
    // timestamp.
    Snapshot.create(
        vm,
        StringUtils.tempSnapshotName(ticket.getUuid()),
        StringUtils.recoveryPointDescription(ticket.getTimestamp()),
        false,
        ticket.getVmwareTarget(),
        ticket.getStopToken(),
        false,
        ticket,
        false);
  }

  /**
   * Builds a DiskTicket for each backup disk whose normalized label is a key of the vdisk mapping;
   * other disks are skipped. The target latest file name comes from the per-host map for the VM's
   * current host when it holds the disk id, otherwise from the disk's DiskState targetCurrent, and
   * stays null when no DiskState exists. Example: DiskState for d1 has targetCurrent a.vmdk and
   * the map for host h has d1 to b.vmdk; with the VM on h the result is b.vmdk, with vm null it is
   * a.vmdk.
   */
  private HashMap<String, Vm.DiskTicket> getDisksTickets(VmwareJobTicket ticket, FlashBootState state,
                                                         RecoverVmSessionHandler handler, VirtualMachine vm)
      throws ActionException {
    // calculate disks for new VM restore
    HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>(handler.getDisksMap().size());
    Map<String, String> diskTargetCurrentMap = null;
    // When a VM is given its host must be known; a missing runtime, host reference or value fails
    // with INTERNAL_ERROR instead of guessing a host.
    if (vm != null) {
      VirtualMachineRuntimeInfo runtime = vm.getRuntime();
      ManagedObjectReference hostMor = runtime == null ? null : runtime.getHost();
      String hostUuid = hostMor == null ? null : hostMor.getValue();
      if (hostUuid == null) {
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Empty host UUID");
      } else {
        Map<String, Map<String, String>> hostToDiskTargetCurrentMap = state.getHostToDiskTargetCurrentMap();
        if (hostToDiskTargetCurrentMap != null && hostToDiskTargetCurrentMap.containsKey(hostUuid)) {
          diskTargetCurrentMap = hostToDiskTargetCurrentMap.get(hostUuid);
        }
      }
    }

    for (String id : handler.getDisksMap().keySet()) {
      // The label is normalized before lookup so it matches the mapping's key form.
      if (ticket.getRecoveryMapping().getVdiskMapping().containsKey(
          com.ralvidex.nbr.controller.vmware.utils.StringUtils.normalizeDiskLabel(handler.getDisksMap().get(id).getLabel()))) {
        DiskState disk = state.getDisksState().get(id);

        String targetLatestFileName = null;
        if (disk != null) {
          if (diskTargetCurrentMap != null && diskTargetCurrentMap.containsKey(id)) {
            targetLatestFileName = diskTargetCurrentMap.get(id);
          } else {
            targetLatestFileName = disk.getTargetCurrent();
          }
        }

        disksTickets.put(id, new Vm.DiskTicket()
          .setUuid(id)
          .setTargetLatestFileName(targetLatestFileName)
          .setCapacity(handler.getDisksMap().get(id).getCapacity()));
      }
    }

    return disksTickets;
  }

  /**
   * VmwareActionException is caught first so its VMware reasons get their own notification ids;
   * everything else goes to the ActionException handler. A reason with no case gets no event and
   * the exception is rethrown unchanged. A ticket or state of the wrong type fails at the cast.
   */
  @Override
  public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    try {
      doExecute((VmwareJobTicket)ticket, (FlashBootState)state);
    } catch (VmwareActionException ex) {
      switch (ex.getVmwareReason()) {
        case TIMEOUT:
        case CONNECTION: {
          // Timeout and connection problems are attributed to the target side via RoleHint.target.
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.target()));
          break;
        }
        case INSUFFICIENT_RESOURCES: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error233, ex));
          break;
        }
        case NO_DISK_SPACE: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
          break;
        }
        case INVALID_NAME:
        case FILE_NAME_TOO_LONG: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error35, ex));
          break;
        }
        case ALREADY_EXISTS: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error29, ex));
          break;
        }
        case FILE_TOO_LARGE: {
          // For this reason the hint is expected to be a String path, from which the datastore
          // name is extracted for the message.
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error37, ex, StringHint.of(
              com.ralvidex.nbr.controller.vmware.utils.StringUtils.extractDatastoreName((String)ex.getHint()))));
          break;
        }
        case RESTRICTED_TO_MANAGEMENT: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex,
              RoleHint.target()));
          break;
        }
        case INDEPENDENT_DISK_FAILURE: {
          // The prefix and reason join into the localized key
          // notification.error19.reason.independent.disk.failure, with the hint text as its
          // argument; here the hint is expected to be a StringHint.
          final String prefix = "notification.error19.reason.";
          final String reason = "independent.disk.failure";
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error19, ex,
              LocalizedStringHint.of(prefix + reason, ((StringHint)ex.getHint()).getText())));
          break;
        }
      }
      throw ex;
    } catch (ActionException ex) {
      switch (ex.getReason()) {
        case INVALID_ADDRESS:
        case TRANSPORTER_CONNECTION:
        case TRANSPORTER_CONNECTION_TIMEDOUT:
        case TRANSPORTER_CONNECTION_REFUSED: {
          // All transporter connection failures are attributed to the source; the notification id
          // depends on whether the ticket has a direct-connect transporter (novpn2) or not
          // (error13).
          if (ticket.hasDirectConnectTransporter()) {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.source()));
          } else {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.source()));
          }
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_MISSING: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_LOCKED: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
        case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
        case TRANSPORTER_BACKUP_REPOSITORY_METADATA: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
          break;
        }
        case TRANSPORTER_BACKUP_OBJECT_MISSING: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_PERM:
        case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:{
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
          break;
        }
        case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
        case TRANSPORTER_BACKUP_REPOSITORY_IO: {
          // Decompression and repository I/O failures share error17 and, unlike most transporter
          // cases, carry no role hint.
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
          break;
        }
        case TRANSPORTER_PROTOCOL_ERROR:
        case TRANSPORTER_INTERNAL_ERROR:
        case TRANSPORTER_RESOURCES_ERROR: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
          break;
        }
        case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:{
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
          break;
        }
        case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
        case TRANSPORTER_BACKUP_DISK_CORRUPTED: {
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
          break;
        }
      }
      throw ex;
    }
  }

  /**
   * Acts only when a recovered VM reference is stored. A VM that is no longer flash booted was
   * migrated, so it is left in place and only logged. The reference is cleared after either
   * branch, so a repeated cleanup does nothing; if destroy throws, the reference stays set.
   */
  private void doCleanup(VmwareJobTicket ticket, FlashBootState state) throws ActionException {
    if (null != state.getRecoveredVmMor()) {
      VmwareService service = ticket.getVmwareTarget();
      if (Vm.isFlashBooted(state.getRecoveredVmMor(), service)) {
        try {
          Vm.destroy(state.getRecoveredVmMor(), service, null);
        } catch (ActionException ex) {
          // error93 is posted with the cause's localized message when one exists, else the
          // exception's own message, and the failure is then rethrown.
          ticket.getEvent().create(
            NotificationService.ID.error93,
            StringHint.of(
              (null != ex.getCause() && null != ex.getCause().getLocalizedMessage())
                  ? ex.getCause().getLocalizedMessage() : ex.getMessage()))
            .post();
          throw ex;
        }
      } else {
        PluginInfoService.getService().info(
          PluginInfoService.Component.GENERAL,
          "Flash booted VM \"{0}\" was migrated. Skipping...",
          ticket.getBackupFlashBootJob().getTargetVmName());
      }
      state.setRecoveredVmMor(null);
    }
  }

  /**
   * Uses the same casts as execute, so it expects a VmwareJobTicket and a FlashBootState.
   */
  @Override
  public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    doCleanup((VmwareJobTicket)ticket, (FlashBootState)state);
  }
}
