/*
 * Adapts a generic job ticket to the VMware job models. Each accessor checks the concrete type of
 * the inherited job with instanceof and reads the matching setting. When the job type does not
 * carry that setting, it falls back to the superclass or fails with an ActionException. The
 * hypervisor connections, the recovery mapping with normalized disk labels and the realtime
 * replication services are built on first request and cached in fields, with those builds guarded
 * by the ticket's own monitor. Transporter lookups wrap host info from the job in a Transporter
 * and cache it in inherited fields, and the direct-connect and hot-add checks build on those
 * lookups.
 */
package com.ralvidex.nbr.controller.vmware.job;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_FALLBACK_ACTION;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.JobConstants.FULL_BACKUP_MODE;
import com.company.product.api.plugin.features.job.JobConstants.NETWORK_ACCELERATION_MODE;
import com.company.product.api.plugin.features.job.JobConstants.TRANSPORTER_MODE;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService.HostDetector;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.realtime.replication.RealtimeReplicationServiceImpl;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;

public class VmwareJobTicket extends JobTicket {

  /**
   * Hypervisor connections opened lazily by getVmwareSource and getVmwareTarget. They are read and
   * written only inside synchronized(this) blocks, and cleanup resets them to null.
   */
  private VmwareService source = null;
  private VmwareService target = null;

  /**
   * Realtime replication clients built on first use by getIoFilterDaemon and getJournalService,
   * then reused for the life of the ticket.
   */
  private RealtimeReplicationService ioFilterDaemon = null;
  private RealtimeReplicationService journalService = null;

  /**
   * Copy of the job's recovery mapping with its disk labels normalized, built once by
   * getRecoveryMapping.
   */
  private BackupRecoveryMappingInfo patchedRecoveryMapping = null;

  public VmwareJobTicket(StatefulJob job, JobStopListener stop) {
    super(job, stop);
  }

  /**
   * Closes each open connection and nulls its field under the same lock as the lazy getters, so
   * those fields never hold a closed service. A later getter call opens a fresh connection, and a
   * repeated cleanup does nothing because both fields are already null.
   */
  public void cleanup() {
    synchronized (this) {
      if (null != source) {
        source.close();
        source = null;
      }
      if (null != target) {
        target.close();
        target = null;
      }
    }
  }

  /**
   * Typed views of the job: each returns the job cast to one model type and fails with
   * INTERNAL_ERROR when the job is of another kind, so they only suit code paths specific to that
   * job kind.
   */
  public VmSaveJob<VmwareHypervisorHostInfo> getSaveJob() throws ActionException {
    if (job instanceof VmSaveJob) {
      // The cast to the VmwareHypervisorHostInfo parameter is unchecked; the instanceof test only
      // confirms the raw VmSaveJob type.
      return (VmSaveJob<VmwareHypervisorHostInfo>) job;
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  public VmReplicationJob getReplicateJob() throws ActionException {
    if (job instanceof VmReplicationJob) {
      return (VmReplicationJob) job;
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  public BackupReplicationJob getReplicateFromBackupJob() throws ActionException {
    if (job instanceof BackupReplicationJob) {
      return (BackupReplicationJob) job;
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  public VmRecoveryJob getReplicaRecoveryJob() throws ActionException {
    if (job instanceof VmRecoveryJob) {
      return (VmRecoveryJob) job;
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  public VmBackupJob getBackupJob() throws ActionException {
    if (job instanceof VmBackupJob) {
      return (VmBackupJob) job;
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  public BackupRecoveryJob getBackupRecoveryJob() throws ActionException {
    if (job instanceof BackupRecoveryJob) {
      return (BackupRecoveryJob) job;
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  public TapeBackupRecoveryJob getTapeBackupRecoveryJob() throws ActionException {
    if (job instanceof TapeBackupRecoveryJob) {
      return (TapeBackupRecoveryJob) job;
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  public VmBootJob getBackupFlashBootJob() throws ActionException {
    if (job instanceof VmBootJob) {
      return (VmBootJob) job;
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  /**
   * Opens the source connection from the host info of a save job or a replica recovery job on the
   * first call, and returns the same instance after that. Other job kinds fail with INTERNAL_ERROR
   * and leave the field null, so the check runs again on every call.
   */
  public VmwareService getVmwareSource() throws ActionException {
    synchronized (this) {
      if (null == source) {
        if (job instanceof VmSaveJob) {
          source = new VmwareService(((VmSaveJob<VmwareHypervisorHostInfo>) job).getSourceHostInfo());
        }

        else if (job instanceof VmRecoveryJob) {
          source = new VmwareService(((VmRecoveryJob) job).getSourceHostInfo());
        }

        else {
          throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
      }

      return source;
    }
  }

  /**
   * Same lazy pattern for the target connection, covering replication, recovery from disk or tape,
   * replication from backup and boot jobs. The first branch whose instanceof matches supplies the
   * host info.
   */
  public VmwareService getVmwareTarget() throws ActionException {
    synchronized (this) {
      if (null == target) {
        if (job instanceof VmReplicationJob) {
          target = new VmwareService(((VmReplicationJob) job).getTargetHostInfo());
        }

        else if (job instanceof BackupRecoveryJob) {
          target = new VmwareService(((BackupRecoveryJob) job).getTargetHostInfo());
        }

        else if (job instanceof TapeBackupRecoveryJob) {
          target = new VmwareService(((TapeBackupRecoveryJob) job).getTargetHostInfo());
        }

        else if (job instanceof BackupReplicationJob) {
          target = new VmwareService(((BackupReplicationJob) job).getTargetHostInfo());
        }

        else if (job instanceof VmBootJob) {
          target = new VmwareService(((VmBootJob) job).getTargetHostInfo());
        }

        else {
          throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
      }

      return target;
    }
  }

  /**
   * A save job uses its own configured tracking mode unless the VMware execution state forces
   * proprietary tracking. Replication from backup always uses DOUBLE_CHECK. Anything else,
   * including a save job under forced tracking, gets the superclass mode.
   */
  @Override
  public DIFF_TRACKING_MODE changesTrackingMode(ExecutionState<?> state) {
    // The state must be the VMware ExecutionState subtype; any other state class makes this cast
    // throw ClassCastException.
    if (false == ((com.ralvidex.nbr.controller.vmware.state.ExecutionState) state).forceProprietaryTracking()) {
      if (job instanceof VmSaveJob) {
        return ((VmSaveJob<VmwareHypervisorHostInfo>) job).getDiffTrackingMode();
      }
    }

    if (job instanceof BackupReplicationJob) {
      return DIFF_TRACKING_MODE.DOUBLE_CHECK;
    }

    return super.changesTrackingMode(state);
  }

  /**
   * Only save jobs carry a fallback action for failed change tracking; other jobs fail with
   * INTERNAL_ERROR.
   */
  public DIFF_TRACKING_FALLBACK_ACTION cbtFallbackAction() throws ActionException {
    if (job instanceof VmSaveJob) {
      return ((VmSaveJob<VmwareHypervisorHostInfo>) job).getDiffTrackingFallbackAction();
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  /**
   * Compression here and encryption below come from the job for save jobs and for recovery from
   * disk or tape; other job kinds use the superclass defaults.
   */
  @Override
  public NETWORK_ACCELERATION_MODE getDataCompression() {
    if (job instanceof VmSaveJob) {
      return ((VmSaveJob<VmwareHypervisorHostInfo>) job).getNetworkAccelerationMode();
    }

    if (job instanceof BackupRecoveryJob) {
      return ((BackupRecoveryJob) job).getNetworkAccelerationMode();
    }

    if (job instanceof TapeBackupRecoveryJob) {
      return ((TapeBackupRecoveryJob) job).getNetworkAccelerationMode();
    }

    return super.getDataCompression();
  }

  @Override
  public boolean useDataEncryption() {
    if (job instanceof VmSaveJob) {
      return ((VmSaveJob<VmwareHypervisorHostInfo>) job).isEncryptData();
    }

    if (job instanceof BackupRecoveryJob) {
      return ((BackupRecoveryJob) job).isEncryptData();
    }

    if (job instanceof TapeBackupRecoveryJob) {
      return ((TapeBackupRecoveryJob) job).isEncryptData();
    }

    return super.useDataEncryption();
  }

  /**
   * Builds the source transporter from the job's host info on the first call and caches it in the
   * inherited field. When the job kind has no source transporter, or the job returns null, the
   * superclass result is returned without being stored here, so the lookup repeats on the next
   * call.
   */
  @Override
  public Transporter getSourceTransporter() throws ActionException {
    if (null == sourceTransporter) {
      TransporterHostInfo transporter = null;
      if (job instanceof VmSaveJob) {
        transporter = ((VmSaveJob<VmwareHypervisorHostInfo>) job).getSourceTransporter();
      } else if (job instanceof BackupRecoveryJob) {
        transporter = ((BackupRecoveryJob) job).getSourceTransporter();
      } else if (job instanceof TapeBackupRecoveryJob) {
        transporter = ((TapeBackupRecoveryJob) job).getSourceTransporter();
      } else if (job instanceof BackupReplicationJob) {
        transporter = ((BackupReplicationJob) job).getSourceTransporter();
      } else if (job instanceof VmBootJob) {
        transporter = ((VmBootJob) job).getSourceTransporter();
      }

      if (null == transporter) {
        return super.getSourceTransporter();
      }

      sourceTransporter = new Transporter(transporter);
    }

    return sourceTransporter;
  }

  /**
   * Narrows the source transporter's info to the VMware subtype; a null info or a non-VMware
   * transporter fails with INTERNAL_ERROR.
   */
  public VmwareTransporterHostInfo getSourceVmwareTransporter() throws ActionException {
    TransporterHostInfo transporter = getSourceTransporter().getInfo();
    if ((null != transporter) && (transporter instanceof VmwareTransporterHostInfo)) {
      return (VmwareTransporterHostInfo) transporter;
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  /**
   * For job kinds with both a source and a target transporter, the target one is used when set and
   * the source one otherwise. Boot jobs take only their proxy transporter and return null when it
   * is absent, instead of falling back to the superclass.
   */
  @Override
  public Transporter getTargetTransporter() throws ActionException {
    if (null == targetTransporter) {
      TransporterHostInfo transporter = null;
      if (job instanceof VmSaveJob) {
        TransporterHostInfo proxy = ((VmSaveJob<VmwareHypervisorHostInfo>) job).getTargetTransporter();
        // Example: a save job with a null target transporter and source transporter info S wraps S
        // here, giving a Transporter object separate from the one getSourceTransporter caches but
        // over the same info.
        transporter = (null != proxy) ? proxy : ((VmSaveJob<VmwareHypervisorHostInfo>) job).getSourceTransporter();
      } else if (job instanceof BackupRecoveryJob) {
        TransporterHostInfo proxy = ((BackupRecoveryJob) job).getTargetTransporter();
        transporter = (null != proxy) ? proxy : ((BackupRecoveryJob) job).getSourceTransporter();
      } else if (job instanceof TapeBackupRecoveryJob) {
        TransporterHostInfo proxy = ((TapeBackupRecoveryJob) job).getTargetTransporter();
        transporter = (null != proxy) ? proxy : ((TapeBackupRecoveryJob) job).getSourceTransporter();
      } else if (job instanceof BackupReplicationJob) {
        TransporterHostInfo proxy = ((BackupReplicationJob) job).getTargetTransporter();
        transporter = (null != proxy) ? proxy : ((BackupReplicationJob) job).getSourceTransporter();
      } else if (job instanceof VmBootJob) {
        transporter = ((VmBootJob) job).getProxyTransporter();
        if (null == transporter) {
          // Returned without caching, so each call repeats this lookup; utilizeTargetHotAdd checks
          // for this null and answers false.
          return null;
        }
      }

      if (null == transporter) {
        return super.getTargetTransporter();
      }

      targetTransporter = new Transporter(transporter);
    }

    return targetTransporter;
  }

  /**
   * Same narrowing as getSourceVmwareTransporter, applied to the info of the target transporter.
   */
  public VmwareTransporterHostInfo getTargetVmwareTransporter() throws ActionException {
    TransporterHostInfo transporter = getTargetTransporter().getInfo();
    if ((null != transporter) && (transporter instanceof VmwareTransporterHostInfo)) {
      return (VmwareTransporterHostInfo) transporter;
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  /**
   * Picks the transporter used to reach the source hypervisor directly. The proxy host info
   * declared on the job's source host wins; failing that, the regular source transporter is reused
   * only if its info marks it as a proxy transporter. When neither applies, the field stays null,
   * null is returned and the choice is re-evaluated on the next call.
   */
  public Transporter getSourceDirectConnectTransporter() throws ActionException {
    if (sourceDirectConnectTransporter == null) {
      TransporterHostInfo transporterHostInfo = null;
      if (job instanceof VmBackupJob) {
        transporterHostInfo = ((VmBackupJob) job).getSourceHostInfo().getProxyHostInfo();
      } else if (job instanceof VmReplicationJob) {
        transporterHostInfo = ((VmReplicationJob) job).getSourceHostInfo().getProxyHostInfo();
      } else if (job instanceof VmRecoveryJob) {
        transporterHostInfo = ((VmRecoveryJob) job).getSourceHostInfo().getProxyHostInfo();
      }

      if (transporterHostInfo != null) {
        sourceDirectConnectTransporter = new Transporter(transporterHostInfo);
      } else if ((getSourceTransporter() != null) && (getSourceTransporter().getInfo().isProxyTransporter())) {
        sourceDirectConnectTransporter = getSourceTransporter();
      }
    }

    return sourceDirectConnectTransporter;
  }

  /**
   * Mirror of getSourceDirectConnectTransporter for the target side, reading proxy host info from
   * the target host of replication, boot and recovery jobs. The null check on getTargetTransporter
   * covers boot jobs without a proxy transporter.
   */
  public Transporter getTargetDirectConnectTransporter() throws ActionException {
    if (targetDirectConnectTransporter == null) {
      TransporterHostInfo transporterHostInfo = null;
      if (job instanceof VmReplicationJob) {
        transporterHostInfo = ((VmReplicationJob) job).getTargetHostInfo().getProxyHostInfo();
      } else if (job instanceof VmBootJob) {
        transporterHostInfo = ((VmBootJob) job).getTargetHostInfo().getProxyHostInfo();
      } else if (job instanceof BackupRecoveryJob) {
        transporterHostInfo = ((BackupRecoveryJob) job).getTargetHostInfo().getProxyHostInfo();
      } else if (job instanceof TapeBackupRecoveryJob) {
        transporterHostInfo = ((TapeBackupRecoveryJob) job).getTargetHostInfo().getProxyHostInfo();
      }

      if (transporterHostInfo != null) {
        targetDirectConnectTransporter = new Transporter(transporterHostInfo);
      } else if ((getTargetTransporter() != null) && (getTargetTransporter().getInfo().isProxyTransporter())) {
        targetDirectConnectTransporter = getTargetTransporter();
      }
    }

    return targetDirectConnectTransporter;
  }

  /**
   * Recovery from disk or tape and boot jobs name their source repository directly; other jobs use
   * the superclass.
   */
  @Override
  public PluginBackupRepository getSourceRepository() throws ActionException {
    if (job instanceof BackupRecoveryJob) {
      return ((BackupRecoveryJob) job).getSourceBackupRepository();
    }

    if (job instanceof TapeBackupRecoveryJob) {
      return (PluginBackupRepository) ((TapeBackupRecoveryJob) job).getSourceBackupDataStorage();
    }

    if (job instanceof VmBootJob) {
      return ((VmBootJob) job).getSourceBackupRepository();
    }

    return super.getSourceRepository();
  }

  @Override
  public PluginBackupRepository getTargetRepository() throws ActionException {
    if (job instanceof VmBackupJob) {
      return ((VmBackupJob) job).getTargetBackupRepository();
    }

    return super.getTargetRepository();
  }

  /**
   * Recovery jobs take the identifier from their source backup object, while boot jobs hold it as
   * a plain string.
   */
  @Override
  public String getSourceBackup() throws ActionException {
    if (job instanceof BackupRecoveryJob) {
      return ((BackupRecoveryJob) job).getSourceBackupObject().getIdentifier();
    }

    if (job instanceof TapeBackupRecoveryJob) {
      return ((TapeBackupRecoveryJob) job).getSourceBackupObject().getIdentifier();
    }

    if (job instanceof VmBootJob) {
      return ((VmBootJob) job).getBackupObject();
    }

    return super.getSourceBackup();
  }

  /**
   * Tape recovery combines its savepoint identifier with its internal source identifier through
   * buildExtendedSavepoint. The other recovery jobs and boot jobs return their savepoint
   * identifier as is.
   */
  @Override
  public String getSourceSavepoint() throws ActionException {
    if (job instanceof BackupRecoveryJob) {
      return ((BackupRecoveryJob) job).getSourceSavepointIdentifier();
    }

    if (job instanceof TapeBackupRecoveryJob) {
      TapeBackupRecoveryJob tapeBackupRecoveryJob = (TapeBackupRecoveryJob) job;
      return StringUtils.buildExtendedSavepoint(tapeBackupRecoveryJob.getSourceSavepointIdentifier(),
                                                                   tapeBackupRecoveryJob.getInternalSourceIdentifier());
    }

    if (job instanceof VmRecoveryJob) {
      return ((VmRecoveryJob) job).getSourceSavepointIdentifier();
    }

    if (job instanceof VmBootJob) {
      return ((VmBootJob) job).getSavepointIdentifier();
    }

    return super.getSourceSavepoint();
  }

  /**
   * Returns null rather than throwing when a backup job has no target backup object.
   */
  @Override
  public String getTargetBackup() throws ActionException {
    if (job instanceof VmBackupJob) {
      return (null == ((VmBackupJob) job).getTargetBackupObject()) ? null
                                                                   : ((VmBackupJob) job).getTargetBackupObject()
                                                                                        .getIdentifier();
    }

    return super.getTargetBackup();
  }

  /**
   * The disk count comes from whichever of the five job kinds matches first; others defer to the
   * superclass.
   */
  @Override
  public int getDisksToProcess() throws ActionException {
    if (job instanceof VmSaveJob) {
      return ((VmSaveJob) job).getDisksToProcess();
    }

    if (job instanceof BackupRecoveryJob) {
      return ((BackupRecoveryJob) job).getDisksToProcess();
    }

    if (job instanceof TapeBackupRecoveryJob) {
      return ((TapeBackupRecoveryJob) job).getDisksToProcess();
    }

    if (job instanceof BackupReplicationJob) {
      return ((BackupReplicationJob) job).getDisksToProcess();
    }

    if (job instanceof VmBootJob) {
      return ((VmBootJob) job).getDisksToProcess();
    }

    return super.getDisksToProcess();
  }

  /**
   * Only save jobs and recovery from disk or tape carry a transporter mode; other job kinds fail
   * with INTERNAL_ERROR.
   */
  public TRANSPORTER_MODE getTransporterMode() throws ActionException {
    if (job instanceof VmSaveJob) {
      return ((VmSaveJob) job).getTransporterMode();
    }

    if (job instanceof BackupRecoveryJob) {
      return ((BackupRecoveryJob) job).getTransporterMode();
    }

    if (job instanceof TapeBackupRecoveryJob) {
      return ((TapeBackupRecoveryJob) job).getTransporterMode();
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  /**
   * SAN access is probed only for save jobs whose mode is AUTO or SAN; every other mode and job
   * kind yields false.
   */
  public boolean shouldTestSan() {
    if (job instanceof VmSaveJob) {
      switch (((VmSaveJob) job).getTransporterMode()) {
        case AUTO:
        case SAN:
          return true;
        default:
          return false;
      }
    }

    return false;
  }

  /**
   * Source hot-add needs a save job in AUTO or HOT_ADD mode whose source transporter is a VMware
   * transporter with a VM id and host info. That host must equal the job's source host: a
   * transporter on host A with a source host A passes, while one on host B fails. The && chain
   * calls getHost only after host info is known to be non-null.
   */
  public boolean utilizeSourceHotAdd() {
    if (job instanceof VmSaveJob) {
      TransporterHostInfo transporter = ((VmSaveJob<VmwareHypervisorHostInfo>) job).getSourceTransporter();
      switch (((VmSaveJob<VmwareHypervisorHostInfo>) job).getTransporterMode()) {
        case AUTO:
        case HOT_ADD:
          return (transporter instanceof VmwareTransporterHostInfo)
              && (null != ((VmwareTransporterHostInfo) transporter).getVmMorId())
              && (null != ((VmwareTransporterHostInfo) transporter).getHostInfo())
              && ((VmwareTransporterHostInfo) transporter).getHostInfo().getHost()
                                                           .equals(((VmwareHypervisorHostInfo) ((VmSaveJob) job).getSourceHostInfo())
                                                                                                                                     .getHost());
        default:
          return false;
      }
    }

    return false;
  }

  /**
   * Target hot-add requires a VMware target transporter with a VM id and host info whose host
   * equals the job's target host. Replication accepts AUTO, SAN and HOT_ADD modes, while recovery
   * from disk or tape accepts only AUTO and HOT_ADD. A failed transporter lookup or any other job
   * kind gives false.
   */
  public boolean utilizeTargetHotAdd() {
    TransporterHostInfo transporter = null;
    try {
      // getTargetTransporter can return null for boot jobs without a proxy transporter; those jobs
      // are not handled below, so they get false.
      Transporter proxy = getTargetTransporter();
      if (null == proxy) {
        return false;
      }
      transporter = proxy.getInfo();
    } catch (ActionException ex) {
      return false;
    }

    if (job instanceof VmReplicationJob) {
      switch (((VmReplicationJob) job).getTransporterMode()) {
        case AUTO:
        case SAN:
        case HOT_ADD:
          return (transporter instanceof VmwareTransporterHostInfo)
              && (null != ((VmwareTransporterHostInfo) transporter).getVmMorId())
              && (null != ((VmwareTransporterHostInfo) transporter).getHostInfo())
              && ((VmwareTransporterHostInfo) transporter).getHostInfo().getHost()
                                                           .equals(((VmReplicationJob) job).getTargetHostInfo().getHost());
        default:
          return false;
      }
    }

    if (job instanceof BackupRecoveryJob) {
      switch (((BackupRecoveryJob) job).getTransporterMode()) {
        case AUTO:
        case HOT_ADD:
          return (transporter instanceof VmwareTransporterHostInfo)
              && (null != ((VmwareTransporterHostInfo) transporter).getVmMorId())
              && (null != ((VmwareTransporterHostInfo) transporter).getHostInfo())
              && ((VmwareTransporterHostInfo) transporter).getHostInfo().getHost()
                                                           .equals(((BackupRecoveryJob) job).getTargetHostInfo().getHost());
        default:
          return false;
      }
    }

    if (job instanceof TapeBackupRecoveryJob) {
      switch (((TapeBackupRecoveryJob) job).getTransporterMode()) {
        case AUTO:
        case HOT_ADD:
          return (transporter instanceof VmwareTransporterHostInfo)
              && (null != ((VmwareTransporterHostInfo) transporter).getVmMorId())
              && (null != ((VmwareTransporterHostInfo) transporter).getHostInfo())
              && ((VmwareTransporterHostInfo) transporter).getHostInfo().getHost()
                                                           .equals(((TapeBackupRecoveryJob) job).getTargetHostInfo().getHost());
        default:
          return false;
      }
    }

    return false;
  }

  /**
   * Builds the job's recovery mapping once and caches it. Disk mapping keys are rewritten with
   * normalizeDiskLabel, while the values, datastore, VM folder and NIC mapping are passed through
   * unchanged. If two labels normalize to the same key, the one iterated later overwrites the
   * earlier one. Job kinds without a mapping, or a null mapping, fail with INTERNAL_ERROR and
   * nothing is cached.
   */
  public BackupRecoveryMappingInfo getRecoveryMapping() throws ActionException {
    synchronized (this) {
      if (null == patchedRecoveryMapping) {
        BackupRecoveryMappingInfo initialMapping = null;
        if (job instanceof BackupRecoveryJob) {
          initialMapping = ((BackupRecoveryJob) job).getMappingInfo();
        }

        else if (job instanceof TapeBackupRecoveryJob) {
          initialMapping = ((TapeBackupRecoveryJob) job).getMappingInfo();
        }

        else if (job instanceof BackupReplicationJob) {
          initialMapping = ((BackupReplicationJob) job).getMappingInfo();
        } else if (job instanceof VmBootJob) {
          initialMapping = ((VmBootJob) job).getMappingInfo();
        }

        if (null == initialMapping) {
          throw new ActionException(FailureReason.INTERNAL_ERROR);
        }

        HashMap<String, String> disksMapping = new HashMap<>(initialMapping.getVdiskMapping().size());
        for (String label : initialMapping.getVdiskMapping().keySet()) {
          disksMapping.put(com.ralvidex.nbr.controller.vmware.utils.StringUtils.normalizeDiskLabel(label),
                           initialMapping.getVdiskMapping().get(label));
        }

        patchedRecoveryMapping = new BackupRecoveryMappingInfo(initialMapping.getDatastoreUuid(),
                                                             initialMapping.getVmFolder(),
                                                             disksMapping,
                                                             initialMapping.getVnicMapping());
      }

      return patchedRecoveryMapping;
    }
  }

  /**
   * A backup job counts as full with merge only when it is a full backup in SYNTHETIC mode, and
   * isFullWithActiveBackup needs ACTIVE mode, so at most one of the two is true for a backup job.
   */
  @Override
  public boolean isFullWithBackupMerge() {
    if (job instanceof VmBackupJob) {
      return (((VmBackupJob) job).isFullBackup())
          && (FULL_BACKUP_MODE.SYNTHETIC.equals(((VmBackupJob) job).getFullBackupMode()));
    }

    return super.isFullWithBackupMerge();
  }

  @Override
  public boolean isFullWithActiveBackup() {
    if (job instanceof VmBackupJob) {
      return (((VmBackupJob) job).isFullBackup())
          && (FULL_BACKUP_MODE.ACTIVE.equals(((VmBackupJob) job).getFullBackupMode()));
    }

    return super.isFullWithActiveBackup();
  }

  @Override
  public boolean isFullBackup() {
    if (job instanceof VmBackupJob) {
      return ((VmBackupJob) job).isFullBackup();
    }

    return super.isFullBackup();
  }

  /**
   * The swap and unused-block options apply only to save jobs; other kinds use the superclass
   * values.
   */
  @Override
  public boolean shouldSkipSwap() {
    if (job instanceof VmSaveJob) {
      return ((VmSaveJob) job).isSkipSwap();
    }

    return super.shouldSkipSwap();
  }

  @Override
  public boolean shouldSkipUnusedBlocks() {
    if (job instanceof VmSaveJob) {
      return ((VmSaveJob) job).isSkipUnusedBlocks();
    }

    return super.shouldSkipUnusedBlocks();
  }

  @Override
  public boolean shouldCheckSkipUnusedBlocks() {
    if (job instanceof VmSaveJob) {
      return ((VmSaveJob) job).isCheckSkipUnusedBlocks();
    }

    return super.shouldCheckSkipUnusedBlocks();
  }

  /**
   * The profiling flag is read from whichever of the six job kinds matches first, in the order
   * listed.
   */
  @Override
  public boolean isProfilingEnabled() {
    if (job instanceof VmSaveJob) {
      return ((VmSaveJob)job).isProfilingEnabled();
    }
    if (job instanceof BackupCopyJob) {
      return ((BackupCopyJob)job).isProfilingEnabled();
    }
    if (job instanceof BackupReplicationJob) {
      return ((BackupReplicationJob)job).isProfilingEnabled();
    }
    if (job instanceof VmReplicationJob) {
      return ((VmReplicationJob)job).isProfilingEnabled();
    }
    if (job instanceof BackupRecoveryJob) {
      return ((BackupRecoveryJob)job).isProfilingEnabled();
    }
    if (job instanceof TapeBackupRecoveryJob) {
      return ((TapeBackupRecoveryJob)job).isProfilingEnabled();
    }
    return super.isProfilingEnabled();
  }

  /**
   * Multi-channel processing exists only for recovery from disk or tape. Other jobs get false here
   * and null from getChannelsPerDisk, so callers must handle a null channel count.
   */
  public boolean shouldEnableMultipleChannelsProcessing() {
    if (job instanceof BackupRecoveryJob) {
      return ((BackupRecoveryJob) job).isEnabledMultipleChannelsProcessing();
    }
    if (job instanceof TapeBackupRecoveryJob) {
      return ((TapeBackupRecoveryJob) job).isEnabledMultipleChannelsProcessing();
    }
    return false;
  }

  public Integer getChannelsPerDisk() {
    if (job instanceof BackupRecoveryJob) {
      return ((BackupRecoveryJob) job).getChannelsPerDisk();
    }
    if (job instanceof TapeBackupRecoveryJob) {
      return ((TapeBackupRecoveryJob) job).getChannelsPerDisk();
    }
    return null;
  }

  /**
   * Returns 0 when reading is not throttled. Otherwise it uses the job's bandwidth limit, maps -1
   * to 0 as well and divides any other value by 8 with integer division: 8000 gives 1000 and 100
   * gives 12. Job kinds without a limit, or a null limit, defer to the superclass.
   */
  @Override
  public long getSourceBandwidthLimit() {
    if (!throttleDataReading) {
      return 0;
    }

    Long limit = null;
    if (job instanceof VmBackupJob) {
      limit = ((VmBackupJob) job).getBandwidthLimit();
    } else if (job instanceof VmReplicationJob) {
      limit = ((VmReplicationJob) job).getBandwidthLimit();
    } else if (job instanceof BackupRecoveryJob) {
      limit = ((BackupRecoveryJob) job).getBandwidthLimit();
    } else if (job instanceof TapeBackupRecoveryJob) {
      limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
    } else if (job instanceof BackupReplicationJob) {
      limit = ((BackupReplicationJob) job).getBandwidthLimit();
    }

    // Checked first because comparing the Long with -1 below unboxes it, which would throw
    // NullPointerException on null.
    if (null == limit) {
      return super.getSourceBandwidthLimit();
    }

    return (-1 == limit) ? 0 : (limit / 8);
  }

  /**
   * Same conversion as getSourceBandwidthLimit, gated by the write throttle flag. All three limit
   * methods read the same job value and differ only in the flag that gates them and in their
   * superclass fallback.
   */
  @Override
  public long getTargetBandwidthLimit() {
    if (!throttleDataWriting) {
      return 0;
    }

    Long limit = null;
    if (job instanceof VmBackupJob) {
      limit = ((VmBackupJob) job).getBandwidthLimit();
    } else if (job instanceof VmReplicationJob) {
      limit = ((VmReplicationJob) job).getBandwidthLimit();
    } else if (job instanceof BackupRecoveryJob) {
      limit = ((BackupRecoveryJob) job).getBandwidthLimit();
    } else if (job instanceof TapeBackupRecoveryJob) {
      limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
    } else if (job instanceof BackupReplicationJob) {
      limit = ((BackupReplicationJob) job).getBandwidthLimit();
    }

    if (null == limit) {
      return super.getTargetBandwidthLimit();
    }

    return (-1 == limit) ? 0 : (limit / 8);
  }

  /**
   * Transfer-side counterpart, gated by throttleDataTransfer.
   */
  @Override
  public long getProxyBandwidthLimit() {
    if (!throttleDataTransfer) {
      return 0;
    }

    Long limit = null;
    if (job instanceof VmBackupJob) {
      limit = ((VmBackupJob) job).getBandwidthLimit();
    } else if (job instanceof VmReplicationJob) {
      limit = ((VmReplicationJob) job).getBandwidthLimit();
    } else if (job instanceof BackupRecoveryJob) {
      limit = ((BackupRecoveryJob) job).getBandwidthLimit();
    } else if (job instanceof TapeBackupRecoveryJob) {
      limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
    } else if (job instanceof BackupReplicationJob) {
      limit = ((BackupReplicationJob) job).getBandwidthLimit();
    }

    if (null == limit) {
      return super.getProxyBandwidthLimit();
    }

    return (-1 == limit) ? 0 : (limit / 8);
  }

  /**
   * Only backup and replication jobs can opt out of the outdated tools check; every other job kind
   * returns false.
   */
  public boolean shouldSkipVmwareToolsOutdatedChecking() {
    if (job instanceof VmBackupJob) {
      return ((VmBackupJob) job).isSkipVmwareToolsOutdatedChecking();
    }

    if (job instanceof VmReplicationJob) {
      return ((VmReplicationJob) job).isSkipVmwareToolsOutdatedChecking();
    }

    return false;
  }

  /**
   * A backup job's target repository also serves as its target data storage.
   */
  @Override
  public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException {
    if (job instanceof VmBackupJob) {
      return ((VmBackupJob) job).getTargetBackupRepository();
    }

    return super.getTargetBackupDataStorage();
  }

  /**
   * For tape recovery the data storage is the tape location itself, which getSourceCartridgeUuid
   * inspects; boot jobs use their repository.
   */
  @Override
  public PluginBackupDataStorage getSourceBackupDataStorage() throws ActionException {
    if (job instanceof TapeBackupRecoveryJob) {
      return ((TapeBackupRecoveryJob) job).getSourceBackupDataStorage();
    }

    if (job instanceof VmBootJob) {
      return ((VmBootJob) job).getSourceBackupRepository();
    }

    return super.getSourceBackupDataStorage();
  }

  /**
   * VM metadata bytes are available only from backup jobs.
   */
  @Override
  public byte[] getSourceVmMetadata() {
    if (job instanceof VmBackupJob) {
      return ((VmBackupJob) job).getSourceVmMetadata();
    }
    return super.getSourceVmMetadata();
  }

  public boolean isVmBackupJob() {
    return job instanceof VmBackupJob;
  }

  /**
   * Unlike the other accessors, unsupported job kinds fail here with NOT_SUPPORTED rather than
   * INTERNAL_ERROR.
   */
  public String getTimestampFormat() throws ActionException {
    if (job instanceof VmBackupJob) {
      return ((VmBackupJob) job).getTimestampFormat();
    }

    if (job instanceof VmReplicationJob) {
      return ((VmReplicationJob) job).getTimestampFormat();
    }

    if (job instanceof BackupReplicationJob) {
      return ((BackupReplicationJob) job).getTimestampFormat();
    }

    throw new ActionException(FailureReason.NOT_SUPPORTED);
  }

  @Override
  public boolean isSourceTapeRepository() {
    if (job instanceof TapeBackupRecoveryJob) {
      return true;
    }
    return super.isSourceTapeRepository();
  }

  /**
   * Reads the cartridge UUID from a tape library or standalone drive location. A tape job with any
   * other storage type falls through to the superclass, as a non-tape job does.
   */
  @Override
  public String getSourceCartridgeUuid() throws ActionException {
    if (job instanceof TapeBackupRecoveryJob) {
      PluginBackupDataStorage storage = ((TapeBackupRecoveryJob) job).getSourceBackupDataStorage();
      if (storage instanceof PluginTapeLibraryBackupLocation) {
        return ((PluginTapeLibraryBackupLocation) storage).getCartridge().getUuid();
      } else if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
        return ((PluginTapeStandaloneDriveBackupLocation) storage).getCartridge().getUuid();
      }
    }
    return super.getSourceCartridgeUuid();
  }

  /**
   * Non-tape jobs return false directly instead of asking the superclass.
   */
  @Override
  public boolean isSingleRecoveryPoint() {
    if (getJob() instanceof TapeBackupRecoveryJob) {
      TapeBackupRecoveryJob backupRecoveryJob = (TapeBackupRecoveryJob) getJob();
      return backupRecoveryJob.isSingleRecoveryPoint();
    }
    return false;
  }

  /**
   * Realtime replication host info for the IO filter daemon is defined only for replication jobs.
   */
  public RealtimeReplicationHostInfo getIoFilterDaemonHostInfo() throws ActionException {
    if (job instanceof VmReplicationJob) {
      return ((VmReplicationJob) job).getIoFilterDaemonHostInfo();
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  /**
   * Creates the IO filter daemon client once, passing the stop token and a host detector for the
   * source VM's current host. If the host info lookup throws, the field stays null and the next
   * call retries.
   */
  public RealtimeReplicationService getIoFilterDaemon() throws ActionException {
    synchronized (this) {
      if (null == ioFilterDaemon) {
        ioFilterDaemon = new RealtimeReplicationServiceImpl(getIoFilterDaemonHostInfo(), getStopToken(), getHostDetector());
      }

      return ioFilterDaemon;
    }
  }

  /**
   * The journal service is reachable from replication jobs and replica recovery jobs.
   */
  public RealtimeReplicationHostInfo getJournalServiceHostInfo() throws ActionException {
    if (job instanceof VmReplicationJob) {
      return ((VmReplicationJob) job).getJournalServiceHostInfo();
    }

    if (job instanceof VmRecoveryJob) {
      return ((VmRecoveryJob) job).getJournalServiceHostInfo();
    }

    throw new ActionException(FailureReason.INTERNAL_ERROR);
  }

  /**
   * Built like getIoFilterDaemon but without a host detector.
   */
  public RealtimeReplicationService getJournalService() throws ActionException {
    synchronized (this) {
      if (null == journalService) {
        journalService = new RealtimeReplicationServiceImpl(getJournalServiceHostInfo(), getStopToken(), null);
      }

      return journalService;
    }
  }

  /**
   * Returns a detector that runs each time the service calls it. For a replication job, it looks
   * up the source VM through the source connection, reads the host from the VM's runtime info and
   * returns that host's name. Lookup failures are logged under REALTIME_REPLICATION and end in
   * null, as do non-replication jobs and a VM with no runtime host.
   */
  private HostDetector getHostDetector() {
    return () -> {
      if (job instanceof VmReplicationJob) {
        VmReplicationJob vmReplicationJob = (VmReplicationJob) job;
        VirtualMachine vmwareVm = null;
        try {
          // getVmwareSource takes the ticket's monitor and opens a new source connection if none
          // is open, including after cleanup.
          vmwareVm = Vm.newObject(vmReplicationJob.getSourceVm().getIdentifier(), getVmwareSource());
        } catch (ActionException e) {
          PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, e);
        }
        if (vmwareVm != null && vmwareVm.getRuntime() != null && vmwareVm.getRuntime().getHost() != null) {
          try {
            // The runtime host is a managed object reference, and its value is the id passed to
            // newHostObject.
            HostSystem esxHost = getVmwareSource().newHostObject(vmwareVm.getRuntime().getHost().getValue());
            if (esxHost == null) {
              return null;
            }
            return esxHost.getName();
          } catch (ActionException e) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, e);
            return null;
          }
        }
      }
      return null;
    };
  }
}
