/*
 * Runs the disk-transfer stage of a VMware VM backup and maps its failures to notification events.
 * doExecute sets the linkBase and mergeBase fields first, then repeatedly asks backupRequest for a
 * request covering the disks still to process. When change tracking is on, it rebuilds and
 * synchronizes differential bases before each transfer. backupRequest picks the transport flags
 * and builds the source and target endpoints, while the commonDiskPair override fills each disk
 * pair using those fields. commit and cleanup both end by detaching hot-added disks and cleaning
 * up change tracking, and cleanup first sends a cleanup request whose failures are only logged.
 */
package com.ralvidex.nbr.controller.vmware.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.DisksPair;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.backup.state.BackupState;
import com.ralvidex.nbr.controller.vmware.execution.DataActionBase;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class SynchronizeDisksAction extends DataActionBase {

  /**
   * Private and only ever set to true, in doExecute for stream or tape targets, so pairs built by
   * this instance after that point keep linking the target base.
   */
  private boolean linkBase = false;
  /**
   * Only meaningful together with linkBase: commonDiskPair adds the merge-parent flag only inside
   * the linkBase branch.
   */
  private boolean mergeBase = false;

  /**
   * Builds one pair from a disk state. The tag set here is what doExecute later uses to match
   * request pairs back to disk states. A capacity of 0 and a null label are left unset, so the
   * builder keeps its defaults for them.
   */
  @Override
  protected DisksPair.Builder commonDiskPair(DiskState disk, int tag, byte[] preShareKey, ExecutionState<?> state) {
    DisksPair.Builder pair = DisksPair.newBuilder();

    // use disk's base id as an pair id for API reference
    pair.setId(disk.getBaseId());
    pair.setTag(tag);
    // disk containers
    pair.setSrcPath(disk.getSourceCurrent());
    pair.setDstPath(disk.getTargetCurrent());
    // The target base becomes the alternate destination only when linkBase is on and the base path
    // is non-null and non-empty. The merge-parent flag is added only in that case too, so a merge
    // is never requested without an alternate destination.
    if (linkBase && null != disk.getTargetBase() && false == disk.getTargetBase().isEmpty()) {
      pair.setDstAlternate(disk.getTargetBase());
      if (mergeBase) {
        pair.setFlagsPort(PrimaryProtocolExtender.diskMergeParentFlag());
      }
    }
    // disk definitions
    pair.setSector(disk.getNextSector());
    if (0L != disk.getCapacity()) pair.setCapacity(disk.getCapacity());
    if (null != disk.getLabel()) pair.setLabel(disk.getLabel());
    // pre-share key
    if (Objects.nonNull(preShareKey)) {
      super.signDisksPair(pair, preShareKey);
    }
    // in-flight change
    if (Objects.nonNull(state.getCurrentBlockSize())) {
      pair.setBlockSectors(state.getCurrentMaxBlockSectors());
    }
    return pair;
  }

  /**
   * Builds the BACKUP request for the disks still pending. The skip-vMotion flag is set only when
   * the source is not a vCenter. Example: a standalone host in AUTO mode with SAN allowed and
   * hot-add unused gives skipVMotion | allowSan, plus alignToBlock and the VDDK version flag added
   * below.
   */
  private Request.Builder backupRequest(final VmwareJobTicket ticket, final BackupState state, boolean cleanup) throws ActionException {
    final VmBackupJob backup = ticket.getBackupJob();
    int flags = ticket.getVmwareSource().isVc() ? 0 : PrimaryProtocolExtender.skipVMotionFlag();
    switch (backup.getTransporterMode()) {
      // AUTO only offers SAN and hot-add as options and never fails if neither is allowed.
      case AUTO:
        if (state.allowSan()) flags |= PrimaryProtocolExtender.allowSanFlag();
        if (ticket.utilizeSourceHotAdd() && state.allowHotAdd()) {
          flags |= PrimaryProtocolExtender.allowHotAddFlag();
        }
        break;
      // SAN and HOT_ADD add forceLimitMode and throw INVALID_ARGUMENT when the mode is not
      // allowed; execute turns that into error80 for SAN and error87 otherwise.
      case SAN:
        if (state.allowSan()) {
          flags |= PrimaryProtocolExtender.allowSanFlag() | PrimaryProtocolExtender.forceLimitModeFlag();
        } else
          throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT)
        ;
        break;
      case HOT_ADD:
        if (ticket.utilizeSourceHotAdd() && state.allowHotAdd()) {
          flags |= PrimaryProtocolExtender.allowHotAddFlag() | PrimaryProtocolExtender.forceLimitModeFlag();
        } else
          throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT)
        ;
        break;
      default:
        break;
    }
    // Block alignment and the VDDK version flag are added in every mode, including the default
    // branch.
    flags |= PrimaryProtocolExtender.alignToBlockFlag();
    flags |= ticket.getVmwareSource().getVddkVersionFlag(backup.getSourceVm().getIdentifier());

    // A null thumbprint is sent as an empty string instead of being passed to the setter.
    final String thubmprint = ticket.getVmwareSource().getThumbprint();
    final Request.Endpoint.Builder source = Request.Endpoint.newBuilder()
            .setVmware(Request.VMwareEndpoint.newBuilder()
                 .setHost(backup.getSourceHostInfo().getHost())
                 .setPort(backup.getSourceHostInfo().getPort())
                 .setUser(backup.getSourceHostInfo().getUsername())
                 .setPassword(backup.getSourceHostInfo().getPassword())
                 .setThumbprint(Objects.nonNull(thubmprint) ? thubmprint : "")
                 .setVm(backup.getSourceVm().getIdentifier())
                 .setSnapshot(state.getSourceSnapshotMor())
                 .setFlags(flags)
          )
         .setBandwidthLimit(ticket.getSourceBandwidthLimit())
     ;
    // The target is the job's repository plus the backup id held in the state, so every loop pass
    // writes into the same backup.
    final Request.Endpoint.Builder target = Request.Endpoint.newBuilder()
            .setRepository(BackupProtocolUtils.buildRepository(ticket.getBackupJob().getTargetBackupRepository()))
            .setBackup(Request.BackupInfo.newBuilder()
              .setId(state.getBackupId())
            )
         .setBandwidthLimit(ticket.getTargetBandwidthLimit())
     ;
    // transferRequest from the base class supplies the id and disk pairs for the command code. The
    // cleanup flag is passed through unchanged, so cleanup reuses this builder with true.
    return this.transferRequest(PrimaryProtocolExtender.Command.BACKUP.getCode(), ticket, state, cleanup)
             .setSource(source)
             .setTarget(target)
    ;
  }

  private void doExecute(VmwareJobTicket ticket, BackupState state) throws ActionException {
    final VmBackupJob backup = ticket.getBackupJob();

    // Must run before the first backupRequest call, because commonDiskPair reads these fields
    // while building pairs.
    if (ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository()) {
      linkBase = true;
      mergeBase = ticket.isFullWithBackupMerge();
    }

    // Fails fast with EMPTY_DISKS_SET and the "empty" event when every disk is skipped or the map
    // is empty.
    boolean isEmpty = true;
    for (DiskState volume: state.getCurrentDisksState().values()) {
      if( false == volume.shouldSkip()) {
        isEmpty = false;
        break;
      }
    }
    if (isEmpty) {
      throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)
        .setEvent(ticket.getEvent().create(NotificationService.ID.empty))
      ;
    }

    // A rebuild of bases from the rollback point happens only on a first run that has an existing
    // target backup object, unfinished mapping and no forced full backup. Its cycles are then
    // added to the transfer cycles. Otherwise the cycle count is recorded only when it exceeds 1.
    int transferCycles = calculateTransferCycles(ticket, state);
    if (state.isFirstRun()
            && null != backup.getTargetBackupObject() && !state.isMappingCompleted()
            && !ticket.forceFullActiveBackup(state)) {
      state.getStateInfo().setDataTransferCycles(transferCycles + calculateRebuildCycles(ticket, state));
      rebuildBases(ticket, state, Request.Endpoint.newBuilder()
              .setRepository(BackupProtocolUtils.buildRepository(backup.getTargetBackupRepository()))
              .setBackup(Request.BackupInfo.newBuilder().setId(backup.getTargetBackupObject().getIdentifier()).addPoints(state.getRollbackPoint()))
              .build());
      // Marking mapping completed keeps a later first-run check from rebuilding the bases again.
      // Proprietary tracking is forced after such a rebuild.
      state.setMappingCompleted();
      state.setForceProprietaryTracking();
    } else if (transferCycles > 1) {
      state.getStateInfo().setDataTransferCycles(transferCycles);
    }
    // Each pass builds a fresh request from the disks still pending. A request with zero pairs
    // ends the loop early even if the state still reports disks to process.
    while (state.hasCurrentDisksToProcess()) {
      Request.Builder request = backupRequest(ticket, state, false);
      // all disks have been backed up already for current state of virtual machine
      if (request.getDisksCount() == 0) {
        PluginInfoService.getService().debug(
          PluginInfoService.Component.GENERAL, "Empty set of disks, no more disks to precess on current run", new Object[0]
        );
        break;
      }
      // Tests the flags actually placed in the request, so this runs whenever hot-add was allowed,
      // in AUTO as well as HOT_ADD mode.
      if (0 != (request.getSource().getVmware().getFlags() & PrimaryProtocolExtender.allowHotAddFlag())) {
        String transporterMor = ticket.getSourceVmwareTransporter().getVmMorId();
        // Each source disk attached to the transporter VM is reported to the watchdog. Without a
        // storage snapshot, the report is also linked to the source VM's snapshot by its name.
        if (backup.isUseStorageSnapshot()) {
          request.getDisksList().stream().forEach(pair ->
            ticket.getWatchdog().reportCreation(
              new ReportCreationRequest(Constants.TYPE.VM, transporterMor, Constants.TYPE.VDISK, pair.getSrcPath(), RoleHint.sourceTransporter())
            )
          );
        } else {
          request.getDisksList().stream().forEach(pair ->
            ticket.getWatchdog().reportCreation(
              new ReportCreationRequest(Constants.TYPE.VM, transporterMor, Constants.TYPE.VDISK, pair.getSrcPath(), RoleHint.sourceTransporter()).linkTo(
                Constants.TYPE.VM, backup.getSourceVm().getIdentifier(), Constants.TYPE.SNAPSHOT, state.getSourceSnapshotName()
              )
            )
          );
        }
      }
      // With change tracking on, request pairs are matched to disk states by tag. Disks whose base
      // action is REBUILD are rebuilt against this request's target before CBT and
      // differential-base sync run on the same pair list.
      if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
        // Check if regular rebuild of current base pending 
        List<DiskState> rebuild = new ArrayList<>();
        for (DisksPair pair: request.getDisksList()) {
          // Uses the VMware-specific DiskState type, which differs from the imported one. An
          // unmatched tag yields null and is simply skipped.
          com.ralvidex.nbr.controller.vmware.state.DiskState disk =
                  state.getCurrentDisksState().values().stream().filter(val -> val.getTag() == pair.getTag()).findFirst().orElse(null);
          if (null != disk && DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
            rebuild.add(disk);
          }
        }
        if (false == rebuild.isEmpty()) {
          this.rebuildBase(
                  ticket, state, request.getTarget(), rebuild
          );
        }
        this.syncCbt(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
        DifferentialBaseHelper.SyncUp(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
      }
      // Transfer runs last, after any rebuild and sync for these pairs.
      transfer(ticket, request, state);
    }
    // Reached both when the loop drains and after the empty-request break.
    state.getStateInfo().finishedDataTransfer();
  }

  /**
   * Casts the ticket and state to the VMware types. Any ActionException is rethrown as the same
   * object after an event is attached for known reasons; unknown reasons pass through without an
   * event.
   */
  public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    try {
      doExecute((VmwareJobTicket) ticket, (BackupState) state);
    } catch (VmwareActionException ex) {
      // CBT_FAILED and CBT_REQUIRES_RESET produce the same error122 event with the CBT hint.
      switch (ex.getVmwareReason()) {
        case CONNECTION:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.source()));
          break;
        case CBT_FAILED:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error122, ex, LocalizedStringHint.of("notification.hint.vmware.cbt")));
          break;
        case CBT_REQUIRES_RESET:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error122, ex, LocalizedStringHint.of("notification.hint.vmware.cbt")));
          break;
        default:
          break;
      }
      throw ex;
    } catch (ActionException ex) {
      switch (ex.getReason()) {
        case INVALID_ARGUMENT:
          // Reads the ticket's transporter mode, so only SAN gets error80. HOT_ADD and every other
          // mode get error87.
          if (((VmwareJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORTER_MODE.SAN) {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error80, ex, RoleHint.source()));
          } else
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.source()))
          ;
          break;
        case INVALID_ADDRESS:
        case TRANSPORTER_CONNECTION_REFUSED:
        case TRANSPORTER_CONNECTION_TIMEDOUT:
        case TRANSPORTER_CONNECTION:
          // For these connection failures the role passed to detectTransporterRoleHint is target
          // when reverse-connect is on and source otherwise. Direct-connect transporters get
          // novpn12 instead of error13.
          if (ticket.hasDirectConnectTransporter()) {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex,
              ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)
            ));
          } else {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
              ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)
            ));
          }
          break;
        case TRANSPORTER_PROXY_HOST_CONNECTION:
          if (ticket.hasDirectConnectTransporter()) {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex,
              ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)
            ));
          } else {
            // Unlike the direct-connect branch just above, this branch inverts the role: source
            // when reverse-connect is on, target otherwise.
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
              ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)
            ));
          }
          break;
        case TRANSPORTER_SOURCE_HOST_CONNECTION:
        case TRANSPORTER_SOURCE_HOST_AUTHENTICATION:
        case TRANSPORTER_SOURCE_HOST_TIMEOUT:
        case TRANSPORTER_SOURCE_HOST_LOST:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error11, ex, RoleHint.source(), ConnectionHint.transporterToHost()));
          break;
        case TRANSPORTER_SOURCE_HOST_NOT_FOUND:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error81, ex, RoleHint.source()));
          break;
        case TRANSPORTER_SOURCE_SECONDARY_HOST_NOT_FOUND:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error82, ex, RoleHint.source()));
          break;
        case TRANSPORTER_SOURCE_NOT_LICENSED:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error91, ex, RoleHint.source()));
          break;
        case TRANSPORTER_PROXY_HOST_TIMEOUT:
        case TRANSPORTER_PROXY_PROTOCOL_ERROR:
          if (ticket.hasDirectConnectTransporter()) {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, RoleHint.target()));
          } else {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
          }
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
        case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
        case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.target()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.target()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.target()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.target()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_PERM:
        case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.target()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.target()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.target()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
        case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error135, ex, RoleHint.target()));
          break;
        case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
        case TRANSPORTER_BACKUP_DISK_CORRUPTED:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
          break;
        case TRANSPORTER_BACKUP_OBJECT_MISSING:
        case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_IO:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
          break;
        case TRANSPORTER_INTERNAL_ERROR:
        case TRANSPORTER_RESOURCES_ERROR:
        case TRANSPORTER_PROTOCOL_ERROR:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
          break;
        case TRANSPORTER_DATA_TRANSFER_ERROR:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
          break;
        case TRANSPORTER_DISKLIB_ERROR:
        case TRANSPORTER_PROXY_DISKLIB_ERROR:
          // Disk-library errors are critical only in SAN or HOT_ADD mode, with error80 or error87.
          // Any other mode gives error113 and clears the critical flag explicitly.
          if (((VmwareJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORTER_MODE.SAN) {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error80, ex, RoleHint.source()));
            ex.setCritical(true);
          } else if (((VmwareJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORTER_MODE.HOT_ADD) {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.source()));
            ex.setCritical(true);
          } else {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error113, ex, RoleHint.source()));
            ex.setCritical(false);
          }
          break;
        case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error130, ex, RoleHint.source()));
          break;
        case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
        case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
        case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
          ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
          break;
        case TRANSPORTER_SOURCE_OBJECT_WRONG_MODE: 
        case TRANSPORTER_SOURCE_OBJECT_GENERIC:
        case TRANSPORTER_SOURCE_OBJECT_OPEN:
          // Same SAN/HOT_ADD split as the disk-library case. In other modes error17 is attached
          // and the critical flag is left as it was.
          if (((VmwareJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORTER_MODE.SAN) {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error80, ex, RoleHint.source()));
            ex.setCritical(true);
          } else if (((VmwareJobTicket) ticket).getTransporterMode() == JobConstants.TRANSPORTER_MODE.HOT_ADD) {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.source()));
            ex.setCritical(true);
          } else {
            ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
          }
          break;
        default:
          break;
      }

      throw ex;
    }
  }

  /**
   * Acts only when hot-add was in use. It collects the source paths of non-skipped disks that have
   * one and asks Vm.cleanupHotAdd to detach them from the transporter VM. On success each detached
   * disk is reported to the watchdog as removed; on failure the state is told not to destroy the
   * snapshot.
   */
  private void cleanupHotAdd(final VmwareJobTicket ticket, final BackupState state) {
    if (ticket.utilizeSourceHotAdd() && state.allowHotAdd()) {
      List<String> disks = state.getCurrentDisksState().values().stream()
        .filter(disk -> false == disk.shouldSkip() && null != disk.getSourceCurrent())
              .map(DiskState::getSourceCurrent)
        .collect(Collectors.toList())
      ;
      if (false == disks.isEmpty()) {
        VmwareService service = null;
        try {
          VmwareTransporterHostInfo transporter = ticket.getSourceVmwareTransporter();
          // The service is created inside try so that finally can close it whenever construction
          // succeeded, even if cleanup then throws.
          service = new VmwareService(transporter.getHostInfo());

          if (Vm.cleanupHotAdd(transporter.getVmMorId(), disks, service))
            disks.stream().forEach(disk -> ticket.getWatchdog().reportRemoval(
              new ReportRemovalRequest(Constants.TYPE.VM, transporter.getVmMorId(), Constants.TYPE.VDISK, disk)
            ));
          else {
            state.setDontDestroySnapshot();
          }

          // The 30-second pause follows both outcomes. ActionException and interruption are both
          // swallowed, so this method never fails its caller.
          Thread.currentThread().sleep(30 * 1000 /* 30 seconds */);
        } catch (ActionException | InterruptedException ignore) {
        } finally {
          if (Objects.nonNull(service))
            service.close()
          ;
        }
      }
    }
  }

  @Override
  public void commit(final JobTicket ticket, ExecutionState<?> state) throws ActionException {
    // Base commit runs before hot-add and CBT cleanup.
    super.commit(ticket, state);

    this.cleanupHotAdd((VmwareJobTicket) ticket, (BackupState) state);
    this.cleanupCbt(ticket, state);

    // Rebuilds the saved disk map from the current run. Only non-skipped disks with a source path
    // are kept, keyed by uuid, after their target base is checked. Example: with three current
    // disks, one of them skipped, the saved map ends with two entries.
    state.getDisksState().clear();
    for (DiskState disk : state.getCurrentDisksState().values()) {
      if (false == disk.shouldSkip() && null != disk.getSourceCurrent()) {
        checkAndSetTargetBase(ticket, state, disk);
        state.setDiskState(disk.getUuid(), disk);
      }
    }
  }

  /**
   * Builds the backup request with cleanup set and sends it only if it has pairs. Whether or not
   * that succeeds, hot-add and CBT cleanup still run.
   */
  public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    String cleanupRequestId = null;
    try {
      Request.Builder request = backupRequest((VmwareJobTicket) ticket, (BackupState) state, true);
      if (request.getDisksCount() > 0) {
        cleanupRequestId = request.getId();
        TransporterHostInfo transporterHostInfo = ticket.getSourceTransporter().getInfo();

        // The pending recovery point is reported before sending. It is reported removed only after
        // send returns without an exception.
        this.reportPendingRecoveryPointCreation(ticket, cleanupRequestId, transporterHostInfo, request);

        // No progress listener is attached, so this send reports no job progress.
        DataTransferSessionHandler handler = new DataTransferSessionHandler(request.getId(), (JobProgressListener) null, (ExecutionState) state);
        // Uses a single connect retry and 60-second write and idle timeouts so that a failing
        // cleanup ends quickly.
        new RemoteConnection(ticket.getUuid(), handler)
          .setConnectRetries(1) // do not retry much
          .setWriteTimeout(60)
          .setIdleTimeout(60)
          .send(ticket.getSourceTransporter(), request, null)
          ;

        this.reportPendingRecoveryPointRemoval(ticket, cleanupRequestId);
      }
      // allow failures issued by any reason
    } catch (ActionException ignore) {
      PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, ignore);
      this.reportPendingRecoveryPointObsolete(ticket, cleanupRequestId);
    }

    this.cleanupHotAdd((VmwareJobTicket) ticket, (BackupState) state);
    this.cleanupCbt(ticket, state);
  }
}
