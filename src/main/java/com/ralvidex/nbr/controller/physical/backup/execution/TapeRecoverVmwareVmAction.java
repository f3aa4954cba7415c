/*
 * Restores a tape backup of a physical machine as a VMware virtual machine and records the
 * progress in a RecoveryToVmwareState, so a later run can reuse what an earlier run created.
 * doExecute reads the backup through a remote session, then loads the VM config and related files,
 * storing them under random local names tracked by hashes. It matches the backed-up disks against
 * the recovery mapping, builds a VmwareVm.OperationTicket, creates the VM only on the first run,
 * and then rebuilds the current-disk list and the hot-add decision in state. execute wraps
 * doExecute and attaches a notification event chosen by failure reason before rethrowing. cleanup
 * destroys the VM whose reference is kept in state, and downloadFile fetches one named file into a
 * local file of the same name.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.remote.RecoverPmSessionHandler;
import com.ralvidex.nbr.controller.physical.backup.remote.protocol.PhysicalBackup;
import com.ralvidex.nbr.controller.physical.execution.VmwareActionException;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.DiskState;
import com.ralvidex.nbr.controller.physical.state.RecoveryToVmwareState;
import com.ralvidex.nbr.controller.physical.utils.VmwareService;
import com.ralvidex.nbr.controller.physical.utils.VmwareStringUtils;
import com.ralvidex.nbr.controller.physical.utils.VmwareVm;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.vmware.vim25.ManagedObjectReference;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

public class TapeRecoverVmwareVmAction extends ActionBase {

  /**
   * The steps must run in order: the handler holds the config name, files and disks only after the
   * send, and the disk tickets must be filled before state is updated. The request id joins the
   * job uuid and the state's next call index, e.g. "<uuid>-3", so each remote call in a run has
   * its own id.
   */
  private void doExecute(PhysicalJobTicket ticket, RecoveryToVmwareState state) throws ActionException {
    // get properties
    PhysicalToVmwareTapeBackupRecoveryJob recover = ticket.getPhysicalToVmwareTapeBackupRecoveryJob();

    // read tape backup
    PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
        ticket.getUuid() + "-" + state.nextRemoteCallIndex(),
        state,
        ticket.getSourceTransporter(),
        ticket.getSourceBackupDataStorage(),
        ticket.getSourceBackup(),
        ticket.getSourceSavepoint()
    );
    // The handler collects the config file name, the related file hints and the disk hints that
    // the later steps read after send returns.
    RecoverPmSessionHandler handler = new RecoverPmSessionHandler(request.getId());
    // This main read allows three connect attempts, while downloadFile allows only one.
    RemoteConnection connection = new RemoteConnection(recover.getUuid(), handler)
      .setConnectRetries(3)
      .setConnectRetryInterval(60000, 300000)
      .setIdleTimeout(300);
    // The ticket's stop token is passed so that a stop request can end this transfer.
    connection.send(ticket.getSourceTransporter(), request, ticket.getStopToken());

    // VM config
    PhysicalBackup.Host.Config vmwareBackup = null;
    ByteString config = null;
    String configFileName = handler.getConfigName();
    try {
      // The config bytes are taken from a local file named by the handler, which is fetched with
      // downloadFile first.
      if ((null == config) || (config.isEmpty())) {
        // config was not received by protocol, download it from temporary storage
        downloadFile(ticket, state, configFileName);
        // downloadFile reports a failed download by leaving no local file, so a missing file here
        // means no usable config was obtained.
        if (false == FileUtils.exists(configFileName)) {
          throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }
        config = FileUtils.read(configFileName);
      }
      vmwareBackup = PhysicalBackup.Host.Config.parseFrom(config);
    } catch (InvalidProtocolBufferException e) {
      e.printStackTrace();
      throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
    }
    boolean needConfig = false;

    // The new config is kept only when its hash differs from the one in state, or when no hash can
    // be computed. On a first run the state holds no matching hash, so the config is stored and
    // its hash saved.
    byte[] hash = HashUtils.hash(config);
    if (null != hash) {
      if (false == HashUtils.test(hash, state.getConfigHash())) {
        state.setConfigHash(hash);
        needConfig = true;
      }
    } else {
      needConfig = true;
    }

    if (needConfig) {
      // A changed config gets a fresh random local name. The downloaded file is renamed to it when
      // present; otherwise the bytes are written under that name.
      state.setConfig(UUID.randomUUID().toString());
      if (FileUtils.exists(configFileName)) {
        // If we already have file in temporary storage - rename it to the one in state.
        FileUtils.rename(configFileName, state.getConfig());
      } else {
        // store config with filename from state
        FileUtils.store(state.getConfig(), config);
      }
    } else {
      // When the config is unchanged, the state keeps its earlier file name and the freshly
      // downloaded copy is removed.
      FileUtils.delete(configFileName);
    }

    // save related files
    Map<String, BackupSessionHandler.FileHint> files = handler.getFiles();
    // Each related file is tracked by a FileToken keyed by the hint key. A new local file is
    // pushed only when the content hash differs from the token's last one. The current hash is
    // recorded either way.
    for(BackupSessionHandler.FileHint file: files.values()) {
      // load current token, if possible
      FileToken token = null;
      if (state.getFileTokens().containsKey(file.getKey())) {
        token = state.getFileToken(file.getKey());
      }

      String fileName = file.getId();
      ByteString fileContent = file.getContent();
      // A null content means the file was not carried in the session stream. If its download
      // fails, the file is skipped and its token, if any, is left unchanged.
      if (null == fileContent) {
        // content was not passed in communication stream,
        // it has to be downloaded separately from temporary download channel
        downloadFile(ticket, state, fileName);
        if (false == FileUtils.exists(fileName)) {
          // failed to download file - go to next
          continue;
        }
        // read downloaded file to the memory
        fileContent = FileUtils.read(fileName);
      }
      hash = HashUtils.hash(fileContent);
      // With no token, or a last hash that differs, the content counts as new. With an equal hash,
      // no new file name is created.
      if ((null == token) || (false == HashUtils.test(hash, token.getHashLast()))) {
        String newFileName = UUID.randomUUID().toString();
        if (FileUtils.exists(fileName)) {
          // if downloaded - rename file to the new one
          FileUtils.rename(fileName, newFileName);
        } else {
          // if received in data stream - store content with new file name
          FileUtils.store(newFileName, fileContent);
        }
        // hint is now updated with real internal content
        file.setContent(fileContent);
        // New 'last' file is here - push file to token
        if (null != token) {
          // An existing token receives the new file as its latest entry and takes the hint's
          // current label.
          token.pushFile(newFileName).setLabel(file.getLabel());
        } else {
          // new token has to be created for the new FileHint key
          token = state.addFileToken(file.getKey(), file.getLabel(), newFileName);
        }
      }
      // always update token with actually passed file hash
      token.setHashCurrent(hash);
    }
    // debug log info
    logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupConfig={2}",
        ticket.getJob().getUuid(),
        getClass().getSimpleName(),
        PluginInfoService.getService().getObjectDump(vmwareBackup)
    );
    logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupDisks={2}",
        ticket.getJob().getUuid(),
        getClass().getSimpleName(),
        handler.getDisksMap()
    );
    // Re-organize disks information to match VMware specific job ticket.
    HashMap<String, VmwareVm.DiskTicket> disksTickets = new HashMap<>(handler.getDisksMap().size());
    // Only disks whose normalized label equals a disk identifier in the recovery mapping get a
    // ticket. Unmapped backed-up disks are neither created nor tracked. If several mapping entries
    // match, they write the same ticket under the same id.
    for(String id: handler.getDisksMap().keySet()) {
        for (DiskMappingInfo diskMappingInfo : ticket.getRecoveryMapping().getVdiskMapping()) {
            if (diskMappingInfo.getDiskIdentifier().equals(VmwareStringUtils.normalizeDiskLabel(handler.getDisksMap().get(id).getLabel()))) {
                BackupSessionHandler.DiskHint diskHint = handler.getDisksMap().get(id);
                String latestFileName = diskHint.getDisk();
                VmwareVm.DiskTicket vmDisk = new VmwareVm.DiskTicket()
                        .setUuid(id)
                        .setLatestFileName(latestFileName)
                        .setLabel(diskHint.getLabel())
                        .setCapacity(diskHint.getCapacity());
                // On a later run the disk state saved after the first restore supplies the target
                // file name, since the VM is not created again.
                DiskState disk = state.getDisksState().get(id);
                if (null != disk) {
                    // if disk was already restored, path is already known
                    vmDisk.setTargetLatestFileName(disk.getTargetBase());
                }
                disksTickets.put(id, vmDisk);
            }
        }
    }
    logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupRecoveryMappingDisks={2}",
            ticket.getJob().getUuid(),
            getClass().getSimpleName(),
            disksTickets
    );
    // Re-organize related files.
    HashMap<String, VmwareVm.FileTicket> fileTickets = new HashMap<>();
    // Each file ticket is built from the hint, including content set in the preceding loop when
    // the file was new. The key is reused as the map key.
    for (BackupSessionHandler.FileHint file: handler.getFiles().values()){
        fileTickets.put(file.getKey(), new VmwareVm.FileTicket(file.getKey()).setLabel(file.getLabel()).setContent(file.getContent()));
    }
    logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} TapeBackupRelatedFiles={2}",
            ticket.getJob().getUuid(),
            getClass().getSimpleName(),
            fileTickets
    );
    // generate mapping ticket
    VmwareVm.OperationTicket restoreTicket = new VmwareVm.OperationTicket()
      .setName(recover.getTargetVmName())
      .setNicsMap(ticket.getRecoveryMapping().getVnicMapping())
      .setDisksMap(ticket.getRecoveryMapping().getVdiskMapping())
      .setVmFolder(ticket.getRecoveryMapping().getVmFolder())
      .setDisksTickets(disksTickets)
      .setFiles(fileTickets)
      .setDatastore(ticket.getRecoveryMapping().getDatastoreUuid())
      .setDatacenter(recover.getTargetHostInfo().getDatacenterUuid())
      .setGenerateMac(recover.isGenerateMac())
      .setFullRestore(recover.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION)
      .setForceThinDisks(recover.isConvertToThinDisk())
      .setNumberOfCpus(recover.getNumberOfCpus())
      .setNumberOfCores(recover.getNumberOfCores())
      .setMemorySize(recover.getMemorySize());
    // The target host type decides whether the VM is placed by cluster, resource pool or host. Any
    // other type fails before anything is created on VMware.
    if(recover.getTargetHostInfo().getType() == Constants.TYPE.CLUSTER) {
      restoreTicket.setCluster(recover.getTargetHostInfo().getUuid());
    } else if(recover.getTargetHostInfo().getType() == Constants.TYPE.RESOURCE_POOL) {
      restoreTicket.setResourcePool(recover.getTargetHostInfo().getUuid());
    } else if(recover.getTargetHostInfo().getType() == Constants.TYPE.ESX) {
      restoreTicket.setHost(recover.getTargetHostInfo().getUuid());
    } else {
      throw new ActionException(
        ActionException.FailureReason.NOT_SUPPORTED,
        "Unsupported target type"
      );
    }
    // restore
    VmwareService service = ticket.getVmwareTarget();
    ManagedObjectReference vmMor = null;
    // restore VM on vmWare, if this is first run
    if (state.isFirstRun()) {
      // Only the first run creates the VM. Afterwards the disk tickets are read for their target
      // file names, and one DiskState per created disk is saved under its uuid for later runs.
      vmMor = VmwareVm.restore(
        vmwareBackup,
        restoreTicket,
        service,
        recover.getTargetHostInfo()
      );
      // debug log info
      logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} CreatedVmDisks={2}",
          ticket.getJob().getUuid(),
          getClass().getSimpleName(),
          disksTickets
      );
      // save VM disks that were created to the state
      for(VmwareVm.DiskTicket disk: disksTickets.values()) {
        DiskState diskState = state.newDisk();
        diskState.setUuid(disk.getUuid())
          .setSourceBase(disk.getLatestFileName())
          .setTargetBase(disk.getTargetLatestFileName())
          .setCapacity(disk.getCapacity())
          .setLabel(disk.getLabel());
        state.setDiskState(disk.getUuid(), diskState);
      }
    } else {
      // VM is already restored on VMware
      vmMor = new ManagedObjectReference();
      vmMor.setValue(state.getRecoveredVmMor());
      vmMor.setType("VirtualMachine");
    }
    // save VM mor to the state
    state.setRecoveredVmMor(vmMor.getValue());
    // refresh current disks state
    state.getCurrentDisksState().clear();
    HashSet<String> datastores = new HashSet<>();
    // The current-disk list is rebuilt from the disk tickets each run. The base id is carried over
    // from the saved disk state when one exists.
    for(VmwareVm.DiskTicket disk: disksTickets.values()) {
      DiskState recovered = state.newDisk();
      recovered.setUuid(disk.getUuid())
        .setTargetCurrent(disk.getTargetLatestFileName())
        .setCapacity(disk.getCapacity())
        .setLabel(disk.getLabel());
      DiskState recoveredDiskState = state.getDisksState().get(disk.getUuid());
      if(recoveredDiskState != null){
          recovered.setBaseId(recoveredDiskState.getBaseId());
      }

      // If new disk had existing content - next time it should be transferred to created disk
      String latest = disk.getLatestFileName();
      // A disk with a latest source file is marked for transfer. Its datastore name is the text
      // between the first character and the first ']' of the target path, e.g. "[ds1] vm/vm.vmdk"
      // gives "ds1". A disk with no latest file is marked to be skipped and adds no datastore.
      if ((null != latest) && (false == latest.isEmpty())) {
        recovered.setSourceCurrent(latest);
        // Get the datastore
        datastores.add(disk.getTargetLatestFileName().substring(1, disk.getTargetLatestFileName().indexOf(']')));
      } else {
        // Empty disk - no transfer required
        recovered.setShouldSkip(true);
      }
      state.addCurrentDisk(recovered);
    }
    // check if we can use hotAdd mode
    if (ticket.utilizeTargetHotAdd()) {
      // The target transporter's info is cast to VmwareTransporterHostInfo to get its VM reference
      // id. That id, the datastores of the disks to transfer and whether HOT_ADD was chosen decide
      // whether hot-add is allowed.
      state.setAllowHotAdd(VmwareVm.requiresHotAdd(
        ((VmwareTransporterHostInfo) ticket.getTargetTransporter().getInfo()).getVmMorId(),
        datastores,
        JobConstants.TRANSPORT_MODE.HOT_ADD == ticket.getPhysicalToVmwareTapeBackupRecoveryJob().getTransportMode(),
        service
      ));
    }
  }

  /**
   * Both casts assume this action is only given a PhysicalJobTicket and a RecoveryToVmwareState.
   * Otherwise a ClassCastException leaves execute without passing through either catch.
   */
  public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    try {
      doExecute((PhysicalJobTicket)ticket, (RecoveryToVmwareState)state);
    } catch (VmwareActionException ex) {
      // A VMware failure gets an event keyed to its VMware reason. Reasons not listed keep the
      // exception without a new event, and it is rethrown either way. An exception rethrown from
      // this clause is not caught again by the next one.
      switch (ex.getVmwareReason()) {
        case TIMEOUT:
        case CONNECTION:
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error15,
              ex,
              RoleHint.target()
            )
          );
          break;
        case INSUFFICIENT_RESOURCES:
          ex.setEvent(
            ticket.getEvent().create(NotificationService.ID.error233, ex)
          );
          break;
        case NO_DISK_SPACE:
          ex.setEvent(
            ticket.getEvent().create(NotificationService.ID.error28, ex)
          );
          break;
        case ALREADY_EXISTS:
          ex.setEvent(
            ticket.getEvent().create(NotificationService.ID.error29, ex)
          );
          break;
        case FILE_NAME_TOO_LONG:
        case INVALID_NAME:
          ex.setEvent(
            ticket.getEvent().create(NotificationService.ID.error35, ex)
          );
          break;
        case FILE_TOO_LARGE:
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error37,
              ex,
              StringHint.of(VmwareStringUtils.extractDatastoreName((String)ex.getHint()))
            )
          );
          break;
        case RESTRICTED_TO_MANAGEMENT:
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error36,
              ex,
              RoleHint.target()
            )
          );
          break;
      }
      throw ex;
    } catch (ActionException ex) {
      // Transporter and repository failures get an event, mostly with a source role hint. Reasons
      // not listed are rethrown without a new event.
      switch (ex.getReason()) {
        case INVALID_ADDRESS:
        case TRANSPORTER_CONNECTION_REFUSED:
        case TRANSPORTER_CONNECTION_TIMEDOUT:
        case TRANSPORTER_CONNECTION: {
          // The same connection failures produce a different notification when the ticket has a
          // direct-connect transporter.
          if (ticket.hasDirectConnectTransporter()) {
            ex.setEvent(
              ticket.getEvent().create(
                NotificationService.ID.novpn2,
                ex,
                RoleHint.source()
              )
            );
          } else {
            ex.setEvent(
              ticket.getEvent().create(
                NotificationService.ID.error13,
                ex,
                RoleHint.source()
              )
            );
          }
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
        case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
        case TRANSPORTER_BACKUP_REPOSITORY_METADATA: {
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error52,
              ex,
              RoleHint.source()
            )
          );
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_MISSING: {
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error99,
              ex,
              RoleHint.source()
            )
          );
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING: {
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error100,
              ex,
              RoleHint.source()
            )
          );
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
        case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS: {
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error5,
              ex,
              RoleHint.source()
            )
          );
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_PERM: 
        case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY: {
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error6,
              ex,
              RoleHint.source()
            )
          );
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT: {
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error85,
              ex,
              RoleHint.source()
            )
          );
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_NETWORK: {
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error8,
              ex,
              RoleHint.source()
            )
          );
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_LOCKED: {
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error98,
              ex,
              RoleHint.source()
            )
          );
          break;
        }
        // Both a missing config download and an unparsable config end up here, since doExecute
        // throws this reason for both.
        case TRANSPORTER_BACKUP_OBJECT_CORRUPTED: {
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error72,
              ex
            )
          );
          break;
        }
        case TRANSPORTER_BACKUP_OBJECT_MISSING: {
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error4,
              ex,
              RoleHint.source()
            )
          );
          break;
        }
        case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
        case TRANSPORTER_BACKUP_DISK_CORRUPTED: {
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error71,
              ex
            )
          );
          break;
        }
        case TRANSPORTER_INTERNAL_ERROR: 
        case TRANSPORTER_RESOURCES_ERROR:
        case TRANSPORTER_PROTOCOL_ERROR: {
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error16,
              ex,
              RoleHint.source()
            )
          );
          break;
        }
        case TRANSPORTER_BACKUP_REPOSITORY_IO:
        case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE: {
          ex.setEvent(
            ticket.getEvent().create(
              NotificationService.ID.error17,
              ex
            )
          );
          break;
        }
      }
      throw ex;
    }
  }

  @Override
  public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    // Destroying happens only when a VM reference was recorded. The reference is then cleared, so
    // a repeated cleanup does nothing.
    if (null != ((RecoveryToVmwareState) state).getRecoveredVmMor()) {
      VmwareVm.destroy(
        ((RecoveryToVmwareState) state).getRecoveredVmMor(),
        ((PhysicalJobTicket) ticket).getVmwareTarget(),
        null
      );
      ((RecoveryToVmwareState)state).setRecoveredVmMor(null);
    }
  }

  /**
   * Downloads a file from the backup image into a local file. The download is not retried;
   * if it fails, the partially written local file is deleted.
   *
   * @param ticket Job Ticket
   * @param state  Job State
   * @param fileName file name on source, also used as local file name
   *
   * @throws ActionException if the local file cannot be written
   */
  protected static void downloadFile(JobTicket ticket, ExecutionState<?> state, String fileName) throws ActionException {
    // write timeout, in seconds
    final int CONNECT_TIMEOUT = 60;
    // read timeout, in seconds
    final int IDLE_TIMEOUT = 300;

    // try-with-resources closes the channel before either catch runs, so the delete in the
    // ActionException handler acts on a closed file.
    try(WritableByteChannel stream = FileUtils.writeChannel(fileName, false)) {
      PrimaryProtocol.Request.Builder request = BackupProtocolUtils.fileDownloadRequest(
          ticket,
        state,
        ticket.getSourceTransporter(),
        ticket.getSourceBackupDataStorage(),
        ticket.getSourceBackup(),
        ticket.getSourceSavepoint(),
        fileName
      );

      // if nothing was downloaded - we can skip this disk or file
      DownloadSessionHandler fileRetrievingHandler = new DownloadSessionHandler(
        request.getId(),
        stream,
        null
      );

      // A single connect attempt is made here. The write timeout and idle timeout are in seconds,
      // as the constants above state.
      RemoteConnection connection = new RemoteConnection(ticket.getUuid(), fileRetrievingHandler)
        .setConnectRetries(1)
        .setWriteTimeout(CONNECT_TIMEOUT)
        .setIdleTimeout(IDLE_TIMEOUT);
      connection.send(ticket.getSourceTransporter(), request, ticket.getStopToken());
    } catch (ActionException ex) {
        // A failed download other than a stop deletes the local file and returns normally.
        // Callers detect the failure by checking whether the file exists.
        FileUtils.delete(fileName);
        // A stop is passed on to the caller after the partial file is deleted. Any other failure
        // is swallowed, so callers must check whether the file exists.
        if (ex instanceof StoppedActionException) {
          throw ex;
        }
    } catch (IOException ex) {
      // An IOException from opening or closing the local channel is reported as an internal error,
      // without deleting the file.
      throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
    }
  }
}
