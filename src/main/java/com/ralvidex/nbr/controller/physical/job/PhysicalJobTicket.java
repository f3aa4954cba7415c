/*
 * Adapts one plugin job object to the JobTicket queries that the controller's execution code
 * reads. Each query tests the job's runtime type with instanceof and forwards to the matching
 * getter of the physical backup, file-level backup, boot, disk or tape recovery, bare-metal
 * recovery or backup copy job, and the first matching branch decides. Job types without a branch
 * either fall back to JobTicket, return a fixed default or throw ActionException, depending on the
 * method. Transporters, the VmwareService target and the normalized recovery mapping are built on
 * first use and then cached in fields, so later calls see the same objects. The direct-connect
 * decisions call the transporter getters, so asking them also fills those caches.
 */
package com.ralvidex.nbr.controller.physical.job;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelBackupJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BareMetalRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareBackupRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.flash.PhysicalToVmwareBootJob;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.utils.VmwareService;
import com.ralvidex.nbr.controller.physical.utils.VmwareStringUtils;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;

/**
 * Wraps one job for the length of its run. The job field and the cached transporter fields are
 * inherited from JobTicket, and this class only reads the job without ever reassigning it.
 */
public class PhysicalJobTicket extends JobTicket {
    /**
     * Set only through withTransporterService and handed back only by getTransporterService. No
     * other method here uses it, so it stays null unless a caller sets it.
     */
    private TransporterService transporterService = null;
    /**
     * Lazily opened by getVmwareTarget and released by cleanup. Both touch it only while holding
     * this ticket's monitor, so a cleanup that races a first call cannot leave a closed service in
     * the field.
     */
    private VmwareService target = null;

    /**
     * Disk mapping after getRecoveryMapping has normalized its disk labels. It is null until the
     * first successful call, and the same object is returned after that.
     */
    private BackupRecoveryMappingInfo patchedRecoveryMapping = null;

    /**
     * The job and stop listener go straight to JobTicket and nothing is resolved here. An
     * unsupported job type therefore shows up only when a getter that throws is called.
     */
    public PhysicalJobTicket(StatefulJob job, JobStopListener stop) {
        super(job, stop);
    }

    /**
     * Closes the VmwareService if one was opened and then clears the field. A second cleanup does
     * nothing, and a later getVmwareTarget opens a fresh service. Transporters cached by the other
     * getters are left as they are.
     */
    public void cleanup() {
        synchronized (this) {
            if (null != target) {
                target.close();
                target = null;
            }
        }
    }

    /**
     * Builder-style setter that returns this, so it can be chained right after the constructor.
     * Passing null clears the service.
     */
    public PhysicalJobTicket withTransporterService(TransporterService transporterService) {
        this.transporterService = transporterService;
        return this;
    }

    public TransporterService getTransporterService() {
        return transporterService;
    }

    /**
     * Typed accessor for steps that need the physical backup job. A job of any other type becomes
     * an ActionException with INTERNAL_ERROR instead of a ClassCastException at the caller. The
     * accessors below follow the same contract for their own job types.
     */
    public PhysicalBackupJob getBackupJob() throws ActionException {
        if (job instanceof PhysicalBackupJob) {
            return (PhysicalBackupJob) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }
    
    public FileLevelBackupJob getFileLevelBackupJob() throws ActionException {
        if (job instanceof FileLevelBackupJob) {
            return (FileLevelBackupJob) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }
    
    public PhysicalToVmwareBootJob getPhysicalToVmwareBootJob() throws ActionException {
        if (job instanceof PhysicalToVmwareBootJob) {
            return (PhysicalToVmwareBootJob) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public PhysicalToVmwareBackupRecoveryJob getPhysicalToVmwareBackupRecoveryJob() throws ActionException {
        if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
            return (PhysicalToVmwareBackupRecoveryJob) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public PhysicalToVmwareTapeBackupRecoveryJob getPhysicalToVmwareTapeBackupRecoveryJob() throws ActionException {
        if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
            return (PhysicalToVmwareTapeBackupRecoveryJob) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }
    
    /**
     * Same contract as the other typed accessors: the cast job for bare-metal recovery, and
     * INTERNAL_ERROR for anything else.
     */
    public BareMetalRecoveryJob getBmrJob() throws ActionException {
        if (job instanceof BareMetalRecoveryJob) {
            return (BareMetalRecoveryJob) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Resolves the host that reads the source data once and caches it in the inherited
     * sourceTransporter field. Every listed job type reports its own source transporter.
     */
    @Override
    public Transporter getSourceTransporter() throws ActionException {
        if (null == sourceTransporter) {
            TransporterHostInfo transporter = null;

            if (job instanceof PhysicalBackupJob) {
                transporter = ((PhysicalBackupJob) job).getSourceTransporter();
            } else if (job instanceof PhysicalToVmwareBootJob) {
                transporter = ((PhysicalToVmwareBootJob)job).getSourceTransporter();
            } else if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
                transporter = ((PhysicalToVmwareBackupRecoveryJob) job).getSourceTransporter();
            } else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
                transporter = ((PhysicalToVmwareTapeBackupRecoveryJob) job).getSourceTransporter();
            } else if (job instanceof BareMetalRecoveryJob) {
                transporter = ((BareMetalRecoveryJob) job).getSourceTransporter();
            } else if (job instanceof FileLevelBackupJob) {
                transporter = ((FileLevelBackupJob) job).getSourceTransporter();
            }
            // An unlisted job type, or a listed one reporting null, is answered by the base class.
            // Nothing is cached by this method in that case, so the lookup runs again on the next
            // call.
            if (null == transporter) {
                return super.getSourceTransporter();
            }
            // Wrapped once, and every later call returns this same Transporter instance.
            sourceTransporter = new Transporter(transporter);
        }
        return sourceTransporter;
    }

    /**
     * Only physical backup jobs carry a source credential. Every other type is rejected with
     * INVALID_ARGUMENT, unlike the INTERNAL_ERROR that the typed accessors use.
     */
    public Credential getSourceCredential() throws ActionException {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).getCredential();
        }
        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
    }

    /**
     * Backup jobs supply their own change-tracking mode, and other types defer to the base class.
     * The state argument is used only by that fallback.
     */
    @Override
    public JobConstants.DIFF_TRACKING_MODE changesTrackingMode(ExecutionState<?> state) {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).getDiffTrackingMode();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).getDiffTrackingMode();
        }
        return super.changesTrackingMode(state);
    }

    /**
     * The network acceleration mode of the two backup job types is reported as the ticket's data
     * compression setting. Other types use the base class answer.
     */
    @Override
    public JobConstants.NETWORK_ACCELERATION_MODE getDataCompression() {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).getNetworkAccelerationMode();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).getNetworkAccelerationMode();
        }
        return super.getDataCompression();
    }

    /**
     * Encryption is taken from the two backup job types, and everything else asks the base class.
     */
    @Override
    public boolean useDataEncryption() {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).isEncryptData();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).isEncryptData();
        }
        return super.useDataEncryption();
    }

    /**
     * Picks the host that writes the data and caches it in targetTransporter. For backup,
     * bare-metal and Vmware disk recovery jobs, an explicit target transporter wins and the source
     * transporter fills in when it is null. The boot job has no fallback and uses only its proxy
     * transporter.
     */
    @Override
    public Transporter getTargetTransporter() throws ActionException {
        if (null == targetTransporter) {
            TransporterHostInfo transporter = null;
            if (job instanceof PhysicalBackupJob) {
                TransporterHostInfo proxy = (((PhysicalBackupJob) job).getTargetTransporter());
                transporter = (null != proxy) ? proxy : ((PhysicalBackupJob) job).getSourceTransporter();
            } else if (job instanceof PhysicalToVmwareBootJob) {
                transporter = ((PhysicalToVmwareBootJob) job).getProxyTransporter();
                // The boot and recovery types return null here instead of asking the base class.
                // The null is not cached, so the lookup repeats on each call, and callers must
                // handle a null transporter.
                if (null == transporter) {
                    return null;
                }
            } else if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
                VmwareTransporterHostInfo targetTransporter = ((PhysicalToVmwareBackupRecoveryJob) job).getTargetTransporter();
                transporter = (null != targetTransporter) ? targetTransporter : ((PhysicalToVmwareBackupRecoveryJob) job).getSourceTransporter();
                if (null == transporter) {
                    return null;
                }
            } else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
                VmwareTransporterHostInfo targetTransporter = ((PhysicalToVmwareTapeBackupRecoveryJob) job).getTargetTransporter();
                transporter = (null != targetTransporter) ? targetTransporter : ((PhysicalToVmwareTapeBackupRecoveryJob) job).getSourceTransporter();
                if (null == transporter) {
                    return null;
                }
            } else if (job instanceof BareMetalRecoveryJob) {
                TransporterHostInfo proxy = ((BareMetalRecoveryJob) job).getTargetTransporter();
                transporter = (null != proxy) ? proxy : ((BareMetalRecoveryJob) job).getSourceTransporter();
                if (null == transporter) {
                    return null;
                }
            } else if (job instanceof FileLevelBackupJob) {
                TransporterHostInfo proxy = ((FileLevelBackupJob) job).getTargetTransporter();
                transporter = (null != proxy) ? proxy : ((FileLevelBackupJob) job).getSourceTransporter();
            }
            // Only the two backup types and unlisted types reach this point with null, and they
            // defer to the base class.
            if (null == transporter) {
                return super.getTargetTransporter();
            }
            targetTransporter = new Transporter(transporter);
            // A file-level target may be reached through a separate proxy. If the chosen
            // transporter has no proxy info, the target proxy transporter's host, port, key,
            // fingerprint, uuid, direct-connect flag, internal port and bottleneck-detection flag
            // are copied into a new TransporterHostProxyInfo on the new Transporter's info. Proxy
            // info that is already present is kept, and since this runs inside the creation block
            // it happens at most once per cached transporter.
            if (targetTransporter.getInfo().getTransporterHostProxyInfo() == null && job instanceof FileLevelBackupJob) {
                TransporterHostInfo proxy = ((FileLevelBackupJob) job).getTargetProxyTransporter();
                if (proxy != null) {
                    targetTransporter.getInfo().setTransporterHostProxyInfo(new TransporterHostProxyInfo(
                            proxy.getHost(),
                            proxy.getPort(),
                            proxy.getKey(),
                            proxy.getFingerprint(),
                            proxy.getUuid(),
                            proxy.isActiveDirectConnect(),
                            proxy.getInternalPort(),
                            proxy.isSupportsBottleneckDetection()));
                }
            }
        }
        return targetTransporter;
    }

    /**
     * Repository the recovery reads from. The tape recovery job returns its source data storage
     * cast to PluginBackupRepository, and other types ask the base class.
     */
    @Override
    public PluginBackupRepository getSourceRepository() throws ActionException {
        if (job instanceof PhysicalToVmwareBootJob) {
            return ((PhysicalToVmwareBootJob) job).getSourceBackupRepository();
        } else if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
            return ((PhysicalToVmwareBackupRecoveryJob) job).getSourceBackupRepository();
        } else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
            return (PluginBackupRepository) ((PhysicalToVmwareTapeBackupRecoveryJob) job).getSourceBackupDataStorage();
        } else if (job instanceof BareMetalRecoveryJob) {
            return ((BareMetalRecoveryJob) job).getSourceBackupRepository();
        }
        return super.getSourceRepository();
    }

    /**
     * Repository the two backup job types write to. Every other type asks the base class.
     */
    @Override
    public PluginBackupRepository getTargetRepository() throws ActionException {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).getTargetBackupRepository();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).getTargetBackupRepository();
        }
        return super.getTargetRepository();
    }

    /**
     * True when a physical backup job has a target repository. Every other type, file-level jobs
     * included, is answered by the base class.
     */
    @Override
    public boolean isTargetRepository() {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).getTargetBackupRepository() != null;
        }
        return super.isTargetRepository();
    }

    /**
     * Job object info of the protected machine, which only the two backup types carry. Any other
     * type throws INTERNAL_ERROR.
     */
    public JobObjectInfo getSourcePm() throws ActionException {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).getSourcePm();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).getSourcePm();
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Identifier of the backup being restored. The boot job exposes it directly as a string, while
     * the other recovery types return an object whose identifier is read, so those branches need a
     * non-null source backup object.
     */
    @Override
    public String getSourceBackup() throws ActionException {
        if (job instanceof PhysicalToVmwareBootJob) {
            return ((PhysicalToVmwareBootJob)job).getBackupObject();
        } else if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
            return ((PhysicalToVmwareBackupRecoveryJob) job).getSourceBackupObject().getIdentifier();
        } else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
            return ((PhysicalToVmwareTapeBackupRecoveryJob) job).getSourceBackupObject().getIdentifier();
        } else if (job instanceof BareMetalRecoveryJob) {
            return ((BareMetalRecoveryJob) job).getSourceBackupObject().getIdentifier();
        }
        return super.getSourceBackup();
    }

    /**
     * Identifier of the backup being written. It is null when the backup job has no target backup
     * object, which is why the null check comes before the dereference.
     */
    @Override
    public String getTargetBackup() throws ActionException {
        if (job instanceof PhysicalBackupJob) {
            if (null == ((PhysicalBackupJob) job).getTargetBackupObject()) {
                return null;
            }
            return ((PhysicalBackupJob) job).getTargetBackupObject().getIdentifier();
        } else if (job instanceof FileLevelBackupJob) {
            if (null == ((FileLevelBackupJob) job).getTargetBackupObject()) {
                return null;
            }
            return ((FileLevelBackupJob) job).getTargetBackupObject().getIdentifier();
        }
        return super.getTargetBackup();
    }

    /**
     * Savepoint the restore starts from. For tape recovery, the savepoint identifier and the
     * internal source identifier are combined by StringUtils.buildExtendedSavepoint, whose format
     * that helper defines. The other recovery types pass their savepoint identifier through
     * unchanged.
     */
    @Override
    public String getSourceSavepoint() throws ActionException {
        if (job instanceof PhysicalToVmwareBootJob) {
            return ((PhysicalToVmwareBootJob) job).getSavepointIdentifier();
        } else if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
            return ((PhysicalToVmwareBackupRecoveryJob) job).getSourceSavepointIdentifier();
        } else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
            PhysicalToVmwareTapeBackupRecoveryJob brj = (PhysicalToVmwareTapeBackupRecoveryJob) job;
            return StringUtils.buildExtendedSavepoint(brj.getSourceSavepointIdentifier(), brj.getInternalSourceIdentifier());
        } else if (job instanceof BareMetalRecoveryJob) {
            return ((BareMetalRecoveryJob) job).getSourceSavepointIdentifier();
        }
        return super.getSourceSavepoint();
    }

    /**
     * Every listed job type reports its own disk count, and unlisted types ask the base class.
     */
    @Override
    public int getDisksToProcess() throws ActionException {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).getDisksToProcess();
        } else if (job instanceof PhysicalToVmwareBootJob) {
            return ((PhysicalToVmwareBootJob) job).getDisksToProcess();
        } else if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
            return ((PhysicalToVmwareBackupRecoveryJob) job).getDisksToProcess();
        } else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
            return ((PhysicalToVmwareTapeBackupRecoveryJob) job).getDisksToProcess();
        } else if (job instanceof BareMetalRecoveryJob) {
            return ((BareMetalRecoveryJob) job).getDisksToProcess();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).getDisksToProcess();
        }
        return super.getDisksToProcess();
    }

    /**
     * The app-aware processing flag of the two backup types serves as the quiescing switch.
     * Recovery and copy jobs throw INTERNAL_ERROR, so callers should ask only during backups.
     */
    public boolean useQuiescing() throws ActionException {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).isUseAppAwareProcessing();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).isUseAppAwareProcessing();
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Same split as useQuiescing: backup jobs answer, and every other type throws.
     */
    public boolean ignoreQuiescingFailure() throws ActionException {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).isIgnoreAppAwareProcessingFailure();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).isIgnoreAppAwareProcessingFailure();
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * True only when a full backup is requested and its mode is SYNTHETIC. Because equals is
     * called on the constant, a null mode yields false instead of throwing. For example,
     * isFullBackup true with mode ACTIVE gives false here and true in isFullWithActiveBackup.
     */
    @Override
    public boolean isFullWithBackupMerge() {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).isFullBackup() &&
                    JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(((PhysicalBackupJob) job).getFullBackupMode());
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).isFullBackup() &&
                    JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(((FileLevelBackupJob) job).getFullBackupMode());
        }
        return super.isFullWithBackupMerge();
    }

    /**
     * The mirror of isFullWithBackupMerge for the ACTIVE full backup mode, with the same null-safe
     * comparison.
     */
    @Override
    public boolean isFullWithActiveBackup() {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).isFullBackup() &&
                    JobConstants.FULL_BACKUP_MODE.ACTIVE.equals(((PhysicalBackupJob) job).getFullBackupMode());
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).isFullBackup() &&
                    JobConstants.FULL_BACKUP_MODE.ACTIVE.equals(((FileLevelBackupJob) job).getFullBackupMode());
        }
        return super.isFullWithActiveBackup();
    }

    @Override
    public boolean isFullBackup() {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).isFullBackup();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).isFullBackup();
        }
        return super.isFullBackup();
    }

    /**
     * Multi-channel processing exists only for the two Vmware disk recovery job types, and every
     * other type reports false.
     */
    public boolean shouldEnableMultipleChannelsProcessing() {
        if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
            return ((PhysicalToVmwareBackupRecoveryJob) job).isEnabledMultipleChannelsProcessing();
        } else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
            return ((PhysicalToVmwareTapeBackupRecoveryJob) job).isEnabledMultipleChannelsProcessing();
        }
        return false;
    }

    /**
     * Returns null when the job type has no channel setting, so callers that unbox the result must
     * check for null first.
     */
    public Integer getChannelsPerDisk() {
        if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
            return ((PhysicalToVmwareBackupRecoveryJob) job).getChannelsPerDisk();
        } else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
            return ((PhysicalToVmwareTapeBackupRecoveryJob) job).getChannelsPerDisk();
        }
        return null;
    }

    /**
     * Returns 0 at once when reading is not throttled, without looking at the job. Otherwise a job
     * limit of -1 maps to 0, and any other value is divided by 8 with integer division: 8000 gives
     * 1000, and 12 gives 1. Job types without a limit, or a null limit, defer to the base class.
     */
    @Override
    public long getSourceBandwidthLimit() {
        if (!throttleDataReading) {
            return 0;
        }
        Long limit = null;
        if (job instanceof PhysicalBackupJob) {
            limit = ((PhysicalBackupJob)job).getBandwidthLimit();
        } else if (job instanceof FileLevelBackupJob) {
            limit = ((FileLevelBackupJob)job).getBandwidthLimit();
        }
        if (null == limit) {
            return super.getSourceBandwidthLimit();
        }
        return ((-1 == limit) ? 0 : limit / 8);
    }

    /**
     * Same conversion as getSourceBandwidthLimit, but gated by throttleDataWriting instead of
     * throttleDataReading.
     */
    public long getTargetBandwidthLimit() {
        if (!throttleDataWriting) {
            return 0;
        }
        Long limit = null;
        if (job instanceof PhysicalBackupJob) {
            limit = ((PhysicalBackupJob)job).getBandwidthLimit();
        } else if (job instanceof FileLevelBackupJob) {
            limit = ((FileLevelBackupJob)job).getBandwidthLimit();
        }
        if (null == limit) {
            return super.getSourceBandwidthLimit();
        }
        return ((-1 == limit) ? 0 : limit / 8);
    }

    /**
     * Gated by throttleDataTransfer, and after that the same -1 and divide-by-8 rules apply to the
     * job's single bandwidth limit.
     */
    @Override
    public long getProxyBandwidthLimit() {
        if (!throttleDataTransfer) {
            return 0;
        }
        Long limit = null;
        if (job instanceof PhysicalBackupJob) {
            limit = ((PhysicalBackupJob)job).getBandwidthLimit();
        } else if (job instanceof FileLevelBackupJob) {
            limit = ((FileLevelBackupJob)job).getBandwidthLimit();
        }
        if (null == limit) {
            return super.getSourceBandwidthLimit();
        }
        return ((-1 == limit) ? 0 : limit / 8);
    }
    
    /**
     * The backup types' target repository, returned here as the more general
     * PluginBackupDataStorage.
     */
    @Override
    public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).getTargetBackupRepository();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).getTargetBackupRepository();
        }
        return super.getTargetBackupDataStorage();
    }

    /**
     * BackupCopyJob is tested first, so a job matching it never reaches the recovery branches.
     * Unlike getTargetBackupDataStorage, an unlisted type throws INTERNAL_ERROR instead of asking
     * the base class.
     */
    @Override
    public PluginBackupDataStorage getSourceBackupDataStorage() throws ActionException {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob) job).getSourceBackupDataStorage();
        } else if (job instanceof PhysicalToVmwareBootJob) {
            return ((PhysicalToVmwareBootJob) job).getSourceBackupRepository();
        } else if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
            return ((PhysicalToVmwareBackupRecoveryJob) job).getSourceBackupRepository();
        } else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
            return ((PhysicalToVmwareTapeBackupRecoveryJob) job).getSourceBackupDataStorage();
        } else if (job instanceof BareMetalRecoveryJob) {
            return ((BareMetalRecoveryJob) job).getSourceBackupRepository();
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Snapshot size is set only for the two backup types, and every other type throws.
     */
    public int getSnapshotSize() throws ActionException {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).getSnapshotSize();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).getSnapshotSize();
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * Opens the VmwareService for the recovery target on the first call, built from the job's
     * target host info, and returns the cached service after that. Only the boot job and the two
     * Vmware disk recovery jobs have a target host. Any other type throws INTERNAL_ERROR and
     * leaves the field null. Because the monitor is held, two steps calling at once share one
     * service.
     */
    public VmwareService getVmwareTarget() throws ActionException {
        synchronized (this) {
            if (null == this.target) {
                if (job instanceof PhysicalToVmwareBootJob) {
                    this.target = new VmwareService(((PhysicalToVmwareBootJob) job).getTargetHostInfo());
                } else if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
                    this.target = new VmwareService(((PhysicalToVmwareBackupRecoveryJob) job).getTargetHostInfo());
                } else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
                    this.target = new VmwareService(((PhysicalToVmwareTapeBackupRecoveryJob) job).getTargetHostInfo());
                } else {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }
            }
            return this.target;
        }
    }

    /**
     * Builds the disk mapping once from the boot or Vmware disk recovery job, runs each disk
     * identifier through VmwareStringUtils.normalizeDiskLabel, and caches the result so the
     * normalization happens only once. A job type without a mapping, or a null mapping, throws
     * INTERNAL_ERROR and caches nothing, so the next call tries again.
     */
    public BackupRecoveryMappingInfo getRecoveryMapping() throws ActionException {
        synchronized (this) {
            if (null == patchedRecoveryMapping) {
                BackupRecoveryMappingInfo initialMapping = null;
                if (job instanceof PhysicalToVmwareBootJob) {
                    initialMapping = ((PhysicalToVmwareBootJob) job).getMappingInfo();
                } else if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
                    initialMapping = ((PhysicalToVmwareBackupRecoveryJob) job).getMappingInfo();
                } else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
                    initialMapping = ((PhysicalToVmwareTapeBackupRecoveryJob) job).getMappingInfo();
                }

                if (null == initialMapping) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }

                // Entries are updated in place with setDiskIdentifier rather than copied, and the
                // mapping object returned by getMappingInfo is itself what gets cached.
                for (DiskMappingInfo diskMappingInfo : initialMapping.getVdiskMapping()) {
                    diskMappingInfo.setDiskIdentifier(VmwareStringUtils.normalizeDiskLabel(diskMappingInfo.getDiskIdentifier()));
                }
                patchedRecoveryMapping = initialMapping;
            }

            return patchedRecoveryMapping;
        }
    }

    /**
     * Host information collected for the protected machine by the two backup types. Other job
     * types get null rather than the base class answer.
     */
    @Override
    public CollectHostInfoResponse getHostInfo() {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).getHostInfoResponse();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).getHostInfoResponse();
        }
        return null;
    }

    /**
     * File-level jobs hand over their file-level metadata in place of the machine metadata that
     * physical backups supply.
     */
    @Override
    public byte[] getSourceVmMetadata() {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).getSourcePmMetadata();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).getSourceFileLevelMetadata();
        }
        return super.getSourceVmMetadata();
    }

    /**
     * The boot job has no branch here, so its answer comes from the base class.
     */
    @Override
    public boolean isProfilingEnabled() {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).isProfilingEnabled();
        } else if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob) job).isProfilingEnabled();
        } else if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
            return ((PhysicalToVmwareBackupRecoveryJob) job).isProfilingEnabled();
        } else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
            return ((PhysicalToVmwareTapeBackupRecoveryJob) job).isProfilingEnabled();
        } else if (job instanceof BareMetalRecoveryJob) {
            return ((BareMetalRecoveryJob) job).isProfilingEnabled();
        } else if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).isProfilingEnabled();
        }
        return super.isProfilingEnabled();
    }

    /**
     * True for file-level backups and for backup copies whose source type is FILE_LEVEL. Every
     * other job is false, without asking the base class.
     */
    @Override
    public boolean isFolderBased() {
        if (job instanceof FileLevelBackupJob) {
            return true;
        }
        if (job instanceof BackupCopyJob
                && ((BackupCopyJob) job).getSourceType() == AbstractPluginBackupObject.SOURCE_TYPE.FILE_LEVEL) {
            return true;
        }
        return false;
    }

    /**
     * Tape recovery always reads from tape, and other types ask the base class.
     */
    @Override
    public boolean isSourceTapeRepository() {
        if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
            return true;
        }
        return super.isSourceTapeRepository();
    }

    /**
     * Only tape recovery reads a cartridge, and library and standalone-drive locations each expose
     * one. Any other storage class, or any other job type, defers to the base class.
     */
    @Override
    public String getSourceCartridgeUuid() throws ActionException {
        if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
            PluginBackupDataStorage storage = ((PhysicalToVmwareTapeBackupRecoveryJob) job).getSourceBackupDataStorage();
            if (storage instanceof PluginTapeLibraryBackupLocation) {
                return ((PluginTapeLibraryBackupLocation) storage).getCartridge().getUuid();
            } else if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
                return ((PluginTapeStandaloneDriveBackupLocation) storage).getCartridge().getUuid();
            }
        }
        return super.getSourceCartridgeUuid();
    }

    /**
     * Reads the job through getJob() rather than the field. Only tape recovery can be a single
     * recovery point, and everything else is false.
     */
    @Override
    public boolean isSingleRecoveryPoint() {
        if (getJob() instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
            PhysicalToVmwareTapeBackupRecoveryJob backupRecoveryJob = (PhysicalToVmwareTapeBackupRecoveryJob) getJob();
            return backupRecoveryJob.isSingleRecoveryPoint();
        }
        return false;
    }

    /**
     * Builds the source-side direct-connect transporter once. It comes from the physical backup
     * job's proxy transporter or from the copy and file-level jobs' source proxy. When none is
     * set, the base class answers and this method caches nothing.
     */
    @Override
    public Transporter getSourceDirectConnectTransporter() throws ActionException {
        if (sourceDirectConnectTransporter == null) {
            TransporterHostInfo transporterHostInfo = null;
            if (job instanceof PhysicalBackupJob) {
                transporterHostInfo = ((PhysicalBackupJob) job).getProxyTransporter();
            } else if (job instanceof BackupCopyJob) {
                transporterHostInfo = ((BackupCopyJob) job).getSourceProxyTransporter();
            } else if (job instanceof FileLevelBackupJob) {
                transporterHostInfo = ((FileLevelBackupJob) job).getSourceProxyTransporter();
            }
            if (transporterHostInfo == null) {
                return super.getSourceDirectConnectTransporter();
            }
            sourceDirectConnectTransporter = new Transporter(transporterHostInfo);
        }
        return sourceDirectConnectTransporter;
    }

    /**
     * Builds the target-side direct-connect transporter once. For Vmware disk recovery the proxy
     * is read from the target host info, which must be non-null. File-level jobs prefer the target
     * proxy and fall back to the relay transporter.
     */
    @Override
    public Transporter getTargetDirectConnectTransporter() throws ActionException {
        if (targetDirectConnectTransporter == null) {
            TransporterHostInfo transporterHostInfo = null;
            if (job instanceof PhysicalBackupJob) {
                transporterHostInfo = ((PhysicalBackupJob) job).getTargetProxyTransporter();
            } else if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
                transporterHostInfo = ((PhysicalToVmwareBackupRecoveryJob) job).getTargetHostInfo().getProxyHostInfo();
            } else if (job instanceof BackupCopyJob) {
                transporterHostInfo = ((BackupCopyJob) job).getTargetProxyTransporter();
            } else if (job instanceof FileLevelBackupJob) {
                FileLevelBackupJob fileLevelJob = (FileLevelBackupJob) job;
                transporterHostInfo = fileLevelJob.getTargetProxyTransporter() != null
                        ? fileLevelJob.getTargetProxyTransporter()
                        : fileLevelJob.getTargetRelayTransporter();
            }
            if (transporterHostInfo == null) {
                return super.getTargetDirectConnectTransporter();
            }
            targetDirectConnectTransporter = new Transporter(transporterHostInfo);
        }
        return targetDirectConnectTransporter;
    }

    /**
     * A public IP is used for the passive target when the base class says so, or when the source
     * direct-connect transporter is in active direct-connect mode. The check builds and caches
     * that transporter as a side effect.
     */
    @Override
    public boolean isUsePublicIpForTargetPassive() throws ActionException {
        if (super.isUsePublicIpForTargetPassive()) {
            return true;
        }
        Transporter sourceDC = getSourceDirectConnectTransporter();
        return sourceDC != null
                && sourceDC.getInfo().isActiveDirectConnect();
    }

    /**
     * The mirror of isUsePublicIpForTargetPassive, checking the target direct-connect transporter
     * instead.
     */
    @Override
    public boolean isUsePublicIpForSourcePassive() throws ActionException {
        if (super.isUsePublicIpForSourcePassive()) {
            return true;
        }
        Transporter targetDC = getTargetDirectConnectTransporter();
        return targetDC != null
                && targetDC.getInfo().isActiveDirectConnect();
    }

    /**
     * This class decides by itself only for a reversed connection when isSingleTransporter is
     * false, and only when the source direct-connect transporter is active and has the same host
     * and port as the source transporter. In that case a transfer proxy is added unless the target
     * transporter is that same endpoint, the target direct-connect transporter is also active, or
     * isSameDirectConnect holds. For example, source and its direct-connect at h:p, a target
     * elsewhere, a passive target direct-connect and distinct direct-connects give true.
     */
    @Override
    public boolean shouldAddDCTransferProxy(boolean shouldReverseConnection) throws ActionException {
        if (shouldReverseConnection && !isSingleTransporter()) {
            Transporter sourceDC = getSourceDirectConnectTransporter();
            boolean sourceIsOwnDirectConnectProxy = sourceDC != null
                    && sourceDC.getInfo().isActiveDirectConnect()
                    && getSourceTransporter() != null
                    && getSourceTransporter().getHost().equals(sourceDC.getHost())
                    && getSourceTransporter().getPort().equals(sourceDC.getPort());
            if (sourceIsOwnDirectConnectProxy) {
                boolean targetIsSourceDC = getTargetTransporter() != null
                        && getTargetTransporter().getHost().equals(sourceDC.getHost())
                        && getTargetTransporter().getPort().equals(sourceDC.getPort());
                Transporter targetDC = getTargetDirectConnectTransporter();
                boolean bothActiveDirectConnect = targetDC != null
                        && targetDC.getInfo().isActiveDirectConnect();
                return !targetIsSourceDC
                        && !bothActiveDirectConnect
                        && !isSameDirectConnect();
            }
        }
        // All other combinations defer to the base class.
        return super.shouldAddDCTransferProxy(shouldReverseConnection);
    }

    /**
     * Reports whether hot-add applies to the target. An ActionException from the target
     * transporter lookup means false. For the two Vmware disk recovery types in AUTO or HOT_ADD
     * mode, the answer is true only when the target transporter is a VmwareTransporterHostInfo
     * with a VM mor id and host info, and that host equals the job's target host. So a transporter
     * VM on host A restoring to host B gives false.
     */
    public boolean utilizeTargetHotAdd() {
        TransporterHostInfo transporter = null;
        try {
            transporter = getTargetTransporter().getInfo();
        } catch (ActionException ex) {
            return false;
        }
        if (job instanceof PhysicalToVmwareBackupRecoveryJob) {
            switch (((PhysicalToVmwareBackupRecoveryJob) job).getTransportMode()) {
                case AUTO:
                case HOT_ADD:
                    return (transporter instanceof VmwareTransporterHostInfo)
                            && ((VmwareTransporterHostInfo) transporter).getVmMorId() != null
                            && ((VmwareTransporterHostInfo) transporter).getHostInfo() != null
                            && ((VmwareTransporterHostInfo) transporter).getHostInfo().getHost().equals(
                                ((PhysicalToVmwareBackupRecoveryJob) job).getTargetHostInfo().getHost());
                // Any other transport mode rules hot-add out, whatever the transporter is.
                default:
                    return false;
            }
        } else if (job instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
            switch (((PhysicalToVmwareTapeBackupRecoveryJob) job).getTransportMode()) {
                case AUTO:
                case HOT_ADD:
                    return (transporter instanceof VmwareTransporterHostInfo)
                            && ((VmwareTransporterHostInfo) transporter).getVmMorId() != null
                            && ((VmwareTransporterHostInfo) transporter).getHostInfo() != null
                            && ((VmwareTransporterHostInfo) transporter).getHostInfo().getHost().equals(
                                ((PhysicalToVmwareTapeBackupRecoveryJob) job).getTargetHostInfo().getHost());
                default:
                    return false;
            }
        }
        // Job types other than the two Vmware disk recovery jobs never use hot-add.
        return false;
    }

}
