/*
 * Adapts one stateful plugin job to the controller's ticket interface for hypervisor backup,
 * replication, VM recovery, backup recovery, tape recovery and backup copy. Job-dependent methods
 * test the runtime type of the inherited job field with instanceof, cast it, and read the matching
 * setting. Unmatched kinds either fall back to the base JobTicket or throw ActionException. The
 * two hypervisor service objects are created lazily under the ticket's monitor and then reused.
 * The transporter getters write the inherited sourceTransporter and targetTransporter fields, and
 * the typed transporter-info getters call them, so they share the same resolution rules.
 */
package com.ralvidex.nbr.controller.nutanix.job;

import static com.ralvidex.nbr.controller.execution.ActionException.FailureReason.INTERNAL_ERROR;
import static com.ralvidex.nbr.controller.execution.ActionException.FailureReason.INVALID_ARGUMENT;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.JobConstants.FULL_BACKUP_MODE;
import com.company.product.api.plugin.features.job.JobConstants.TRANSPORTER_MODE;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.nutanix.transporter.model.NutanixTransporterHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;

/**
 * The job field, the transporter fields and the throttle flags used below all come from JobTicket;
 * this class adds only the two cached service fields.
 */
public class NutanixJobTicket extends JobTicket {
    /**
     * Cached source service, created on the first getNutanixSource call and reused for the
     * ticket's lifetime; read and written only inside synchronized (this).
     */
    private NutanixService source = null;
    private NutanixService target = null;

    public NutanixJobTicket(final StatefulJob job, final JobStopListener stop) {
        super(job, stop);
    }

    /**
     * No-op here: the ticket releases nothing itself, and the cached services are left in place.
     */
    public void cleanup() {
    }

    /**
     * Returns the job as a save job typed with hypervisor host info; the cast is unchecked, so the
     * type argument is not verified at runtime. Any other job kind fails with INTERNAL_ERROR.
     */
    public VmSaveJob<NutanixHypervisorHostInfo> getSaveJob() throws ActionException {
        if (job instanceof VmSaveJob) {
            return (VmSaveJob) job;
        } else {
            throw new ActionException(INTERNAL_ERROR);
        }
    }

    public VmBackupJob getBackupJob() throws ActionException {
        if (job instanceof VmBackupJob) {
            return (VmBackupJob) job;
        } else {
            throw new ActionException(INTERNAL_ERROR);
        }
    }

    public BackupRecoveryJob getBackupRecoveryJob() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return (BackupRecoveryJob) job;
        } else {
            throw new ActionException(INTERNAL_ERROR);
        }
    }

    public TapeBackupRecoveryJob getTapeBackupRecoveryJob() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob) {
            return (TapeBackupRecoveryJob) job;
        } else {
            throw new ActionException(INTERNAL_ERROR);
        }
    }

    /**
     * Builds the source service from the source host info of a save job or VM recovery job.
     * Synchronizing on this makes concurrent first calls share one instance. A failed type check
     * throws before anything is cached, so a later call tries again.
     */
    public NutanixService getNutanixSource() throws ActionException {
        synchronized (this) {
            if (null == source) {
                // Save jobs are tested first, so a job matching both types takes its host info
                // from the save-job view.
                if (job instanceof VmSaveJob) {
                    source = new NutanixService(((VmSaveJob<NutanixHypervisorHostInfo>) job).getSourceHostInfo());
                } else if (job instanceof VmRecoveryJob) {
                    source = new NutanixService(((VmRecoveryJob) job).getSourceHostInfo());
                } else {
                    throw new ActionException(INTERNAL_ERROR);
                }
            }
            return source;
        }
    }

    /**
     * Follows the same lazy, synchronized pattern as the source service, but only replication,
     * backup recovery and tape recovery jobs supply a target host.
     */
    public NutanixService getNutanixTarget() throws ActionException {
        synchronized (this) {
            if (null == target) {
                if (job instanceof VmReplicationJob) {
                    target = new NutanixService(((VmReplicationJob) job).getTargetHostInfo());
                } else if (job instanceof BackupRecoveryJob) {
                    target = new NutanixService(((BackupRecoveryJob) job).getTargetHostInfo());
                } else if (job instanceof TapeBackupRecoveryJob) {
                    target = new NutanixService(((TapeBackupRecoveryJob) job).getTargetHostInfo());
                } else {
                    throw new ActionException(INTERNAL_ERROR);
                }
            }
            return target;
        }
    }

    /**
     * Unlike the target getter, this builds a new Transporter on every call and overwrites the
     * inherited sourceTransporter field, so each caller gets a fresh wrapper.
     */
    @Override
    public Transporter getSourceTransporter() throws ActionException {
        if (job instanceof VmBackupJob) {
            sourceTransporter = new Transporter(((VmBackupJob) job).getSourceTransporter());
        } else if (job instanceof BackupRecoveryJob) {
            sourceTransporter = new Transporter(((BackupRecoveryJob) job).getSourceTransporter());
        } else if (job instanceof TapeBackupRecoveryJob) {
            sourceTransporter = new Transporter(((TapeBackupRecoveryJob) job).getSourceTransporter());
        } else if (job instanceof BackupCopyJob) {
            sourceTransporter = new Transporter(((BackupCopyJob) job).getSourceTransporter());
        } else {
            throw new ActionException(INTERNAL_ERROR);
        }
        return sourceTransporter;
    }

    /**
     * Narrows the source transporter's host info to the hypervisor-specific subtype; a transporter
     * of any other kind fails with INTERNAL_ERROR.
     */
    public NutanixTransporterHostInfo getSourceNutanixTransporter() throws ActionException {
        final TransporterHostInfo tr = getSourceTransporter().getInfo();
        if (tr instanceof NutanixTransporterHostInfo) {
            return (NutanixTransporterHostInfo) tr;
        } else {
            throw new ActionException(INTERNAL_ERROR);
        }
    }

    /**
     * Only backup jobs carry a source credential; every other kind fails with INVALID_ARGUMENT
     * rather than INTERNAL_ERROR.
     */
    public Credential getSourceCredential() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getCredential();
        } else {
            throw new ActionException(INVALID_ARGUMENT);
        }
    }

    /**
     * Network acceleration mode comes from save, backup recovery or tape recovery jobs; other
     * kinds use the base ticket's value.
     */
    @Override
    public JobConstants.NETWORK_ACCELERATION_MODE getDataCompression() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).getNetworkAccelerationMode();
        } else if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getNetworkAccelerationMode();
        } else if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getNetworkAccelerationMode();
        } else {
            return super.getDataCompression();
        }
    }

    /**
     * Reads the encryption flag from the same three job kinds as the acceleration mode, with the
     * same fallback to the base ticket.
     */
    @Override
    public boolean useDataEncryption() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).isEncryptData();
        } else if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).isEncryptData();
        } else if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).isEncryptData();
        } else {
            return super.useDataEncryption();
        }
    }

    /**
     * Resolves the target transporter once and caches it in targetTransporter. An explicit target
     * transporter wins; otherwise the source transporter info is reused, so both ends run through
     * the same host. When neither is set, the base result is returned and not cached, so the next
     * call resolves again.
     */
    @Override
    public Transporter getTargetTransporter() throws ActionException {
        if (null == targetTransporter) {
            TransporterHostInfo proxy, transporter;
            if (job instanceof VmBackupJob) {
                proxy = ((VmBackupJob) job).getTargetTransporter();
                // Example: proxy null and source info S gives a Transporter on S, while proxy P
                // gives a Transporter on P whatever S is.
                transporter = (null != proxy) ? proxy : ((VmBackupJob) job).getSourceTransporter();
                if (null != transporter) {
                    targetTransporter = new Transporter(transporter);
                } else {
                    return super.getTargetTransporter();
                }
            } else if (job instanceof BackupRecoveryJob) {
                proxy = ((BackupRecoveryJob) job).getTargetTransporter();
                transporter = (null != proxy) ? proxy : ((BackupRecoveryJob) job).getSourceTransporter();
                if (null != transporter) {
                    targetTransporter = new Transporter(transporter);
                } else {
                    return super.getTargetTransporter();
                }
            } else if (job instanceof TapeBackupRecoveryJob) {
                proxy = ((TapeBackupRecoveryJob) job).getTargetTransporter();
                transporter = (null != proxy) ? proxy : ((TapeBackupRecoveryJob) job).getSourceTransporter();
                if (null != transporter) {
                    targetTransporter = new Transporter(transporter);
                } else {
                    return super.getTargetTransporter();
                }
            } else if (job instanceof BackupCopyJob) {
                // Backup copy jobs fall back through getSourceTransporter, which also replaces the
                // sourceTransporter field.
                if (null != ((BackupCopyJob) job).getTargetTransporter()) {
                    targetTransporter = new Transporter(((BackupCopyJob) job).getTargetTransporter());
                } else {
                    targetTransporter = getSourceTransporter();
                }
            }
        }
        return targetTransporter;
    }

    /**
     * Typed view of getTargetTransporter, so it triggers that method's caching and fallbacks
     * before narrowing the host info.
     */
    public NutanixTransporterHostInfo getTargetNutanixTransporter() throws ActionException {
        final TransporterHostInfo tr = getTargetTransporter().getInfo();
        if (tr instanceof NutanixTransporterHostInfo) {
            return (NutanixTransporterHostInfo) tr;
        } else {
            throw new ActionException(INTERNAL_ERROR);
        }
    }

    /**
     * Tape recovery jobs return their source data storage viewed as a repository; other kinds
     * defer to the base ticket.
     */
    @Override
    public PluginBackupRepository getSourceRepository() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob) {
            return (PluginBackupRepository)((TapeBackupRecoveryJob) job).getSourceBackupDataStorage();
        } else {
            return super.getSourceRepository();
        }
    }

    /**
     * For backup jobs this is the same object that getTargetBackupDataStorage returns.
     */
    @Override
    public PluginBackupRepository getTargetRepository() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getTargetBackupRepository();
        } else {
            return super.getTargetRepository();
        }
    }

    /**
     * Only backup jobs name a single source VM object; other kinds fail with INTERNAL_ERROR.
     */
    public JobObjectInfo getSourceVm() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getSourceVm();
        } else {
            throw new ActionException(INTERNAL_ERROR);
        }
    }

    /**
     * Returns the identifier of the backup job's target backup object, or null when the job has no
     * target backup object.
     */
    @Override
    public String getTargetBackup() throws ActionException {
        if (job instanceof VmBackupJob) {
            if (null == ((VmBackupJob) job).getTargetBackupObject()) return null;
            return ((VmBackupJob) job).getTargetBackupObject().getIdentifier();
        } else {
            return super.getTargetBackup();
        }
    }

    /**
     * The disk count comes from backup, backup recovery or tape recovery jobs; other kinds use the
     * base ticket.
     */
    @Override
    public int getDisksToProcess() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getDisksToProcess();
        } else if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getDisksToProcess();
        } else if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getDisksToProcess();
        } else {
            return super.getDisksToProcess();
        }
    }

    /**
     * Quiescing maps to the backup job's application-aware processing flag; asking it of any other
     * job kind fails with INTERNAL_ERROR.
     */
    public boolean useQuiescing() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).isUseAppAwareProcessing();
        } else {
            throw new ActionException(INTERNAL_ERROR);
        }
    }

    /**
     * Controls whether a failed application-aware step is tolerated; like useQuiescing, it is
     * defined only for backup jobs.
     */
    public boolean ignoreQuiescingFailure() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).isIgnoreAppAwareProcessingFailure();
        } else {
            throw new ActionException(INTERNAL_ERROR);
        }
    }

    /**
     * True only for a full backup whose full-backup mode is SYNTHETIC. An incremental run
     * configured with SYNTHETIC mode gives false.
     */
    @Override
    public boolean isFullWithBackupMerge() {
        if (job instanceof com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob) {
            return ((VmBackupJob) job).isFullBackup() &&
                    FULL_BACKUP_MODE.SYNTHETIC.equals(((VmBackupJob) job).getFullBackupMode());
        } else {
            return super.isFullWithBackupMerge();
        }
    }

    /**
     * Same test with ACTIVE mode. Because the mode holds one value, at most one of this and
     * isFullWithBackupMerge is true for a backup job.
     */
    @Override
    public boolean isFullWithActiveBackup() {
        if (job instanceof com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob) {
            return ((VmBackupJob) job).isFullBackup() &&
                    FULL_BACKUP_MODE.ACTIVE.equals(((VmBackupJob) job).getFullBackupMode());
        } else {
            return super.isFullWithActiveBackup();
        }
    }

    /**
     * Returns the full-backup flag alone, regardless of mode, so it is true whenever either of the
     * two methods above is true.
     */
    @Override
    public boolean isFullBackup() {
        if (job instanceof com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob) {
            return ((VmBackupJob) job).isFullBackup();
        } else {
            return super.isFullBackup();
        }
    }

    /**
     * The swap-skipping setting is read only from backup jobs.
     */
    @Override
    public boolean shouldSkipSwap() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).isSkipSwap();
        } else {
            return super.shouldSkipSwap();
        }
    }

    /**
     * The unused-block settings here and in the next method come only from save jobs.
     */
    @Override
    public boolean shouldSkipUnusedBlocks() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).isSkipUnusedBlocks();
        } else {
            return super.shouldSkipUnusedBlocks();
        }
    }

    @Override
    public boolean shouldCheckSkipUnusedBlocks() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).isCheckSkipUnusedBlocks();
        } else {
            return super.shouldCheckSkipUnusedBlocks();
        }
    }

    /**
     * Applies only when throttleDataReading is set; otherwise the result is 0. A job limit of -1
     * becomes 0, and any other value is divided by 8 with integer truncation, so 8000 gives 1000
     * and 12 gives 1. A null limit, or a job kind that has none, defers to the base ticket.
     */
    @Override
    public long getSourceBandwidthLimit() {
        if(throttleDataReading) {
            Long limit = null;
            if (job instanceof com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob) {
                limit = ((VmBackupJob) job).getBandwidthLimit();
            } else if (job instanceof VmReplicationJob) {
                limit = ((VmReplicationJob) job).getBandwidthLimit();
            } else if (job instanceof BackupRecoveryJob) {
                limit = ((BackupRecoveryJob) job).getBandwidthLimit();
            } else if (job instanceof TapeBackupRecoveryJob) {
                limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
            }
            if (null == limit) {
                return super.getSourceBandwidthLimit();
            } else {
                return -1L == limit ? 0L : limit / 8L;
            }
        }
        return 0L;
    }

    /**
     * Converts the limit the same way as the source limit, but only when throttleDataWriting is
     * set.
     */
    public long getTargetBandwidthLimit() {
        if(throttleDataWriting) {
            Long limit = null;
            if (job instanceof com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob) {
                limit = ((VmBackupJob) job).getBandwidthLimit();
            } else if (job instanceof VmReplicationJob) {
                limit = ((VmReplicationJob) job).getBandwidthLimit();
            } else if (job instanceof BackupRecoveryJob) {
                limit = ((BackupRecoveryJob) job).getBandwidthLimit();
            } else if (job instanceof TapeBackupRecoveryJob) {
                limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
            }
            if (null == limit) {
                return super.getSourceBandwidthLimit();
            } else {
                return -1L == limit ? 0L : limit / 8L;
            }
        }
        return 0L;
    }


    /**
     * Converts the limit the same way again, but only when throttleDataTransfer is set.
     */
    public long getProxyBandwidthLimit() {
        if(throttleDataTransfer) {
            Long limit = null;
            if (job instanceof com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob) {
                limit = ((VmBackupJob) job).getBandwidthLimit();
            } else if (job instanceof VmReplicationJob) {
                limit = ((VmReplicationJob) job).getBandwidthLimit();
            } else if (job instanceof BackupRecoveryJob) {
                limit = ((BackupRecoveryJob) job).getBandwidthLimit();
            } else if (job instanceof TapeBackupRecoveryJob) {
                limit = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
            }
            if (null == limit) {
                return super.getSourceBandwidthLimit();
            } else {
                return -1L == limit ? 0L : limit / 8L;
            }
        }
        return 0L;
    }

    /**
     * The state must be the plugin's own ExecutionState subclass, or the cast throws
     * ClassCastException. When that state forces proprietary tracking, or the job is not a save
     * job, the base ticket's mode is used instead of the job's.
     */
    @Override
    public DIFF_TRACKING_MODE changesTrackingMode(final ExecutionState<?> state) {
        if (!((com.ralvidex.nbr.controller.nutanix.state.ExecutionState) state).forceProprietaryTracking() && job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).getDiffTrackingMode();
        } else {
            return super.changesTrackingMode(state);
        }
    }

    /**
     * Returns the action to take when the job's change-tracking mode cannot be used; only save
     * jobs define it.
     */
    public JobConstants.DIFF_TRACKING_FALLBACK_ACTION cbtFallbackAction() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).getDiffTrackingFallbackAction();
        } else {
            throw new ActionException(INTERNAL_ERROR);
        }
    }

    /**
     * Transporter mode for save jobs and both recovery kinds; any other kind fails with
     * INTERNAL_ERROR rather than getting a base default.
     */
    public TRANSPORTER_MODE getTransporterMode() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).getTransporterMode();
        } else if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getTransporterMode();
        } else if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getTransporterMode();
        } else {
            throw new ActionException(INTERNAL_ERROR);
        }
    }

    @Override
    public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getTargetBackupRepository();
        } else {
            return super.getTargetBackupDataStorage();
        }
    }

    /**
     * Backup recovery jobs return their source repository and tape recovery jobs their source data
     * storage; other kinds defer to the base ticket.
     */
    @Override
    public PluginBackupDataStorage getSourceBackupDataStorage() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getSourceBackupRepository();
        } else if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getSourceBackupDataStorage();
        } else {
            return super.getSourceBackupDataStorage();
        }
    }

    /**
     * Returns the identifier of the backup object that a recovery job reads from; other kinds
     * defer to the base ticket.
     */
    @Override
    public String getSourceBackup() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getSourceBackupObject().getIdentifier();
        } else if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getSourceBackupObject().getIdentifier();
        } else {
            return super.getSourceBackup();
        }
    }

    /**
     * Returns the source VM metadata bytes from a backup job; other kinds defer to the base
     * ticket.
     */
    @Override
    public byte[] getSourceVmMetadata() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getSourceVmMetadata();
        } else {
            return super.getSourceVmMetadata();
        }
    }

    /**
     * The profiling flag comes from backup, backup copy, backup recovery or tape recovery jobs.
     */
    @Override
    public boolean isProfilingEnabled() {
        if (job instanceof com.company.product.api.plugin.plugins.nutanix.job.backup.VmBackupJob) {
            return ((VmBackupJob) job).isProfilingEnabled();
        } else if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob) job).isProfilingEnabled();
        } else if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).isProfilingEnabled();
        } else if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).isProfilingEnabled();
        } else {
            return super.isProfilingEnabled();
        }
    }

    /**
     * Tape recovery combines the savepoint identifier with the job's internal source identifier
     * through StringUtils.buildExtendedSavepoint. Backup recovery, VM recovery and boot jobs
     * return their savepoint identifier unchanged.
     */
    @Override
    public String getSourceSavepoint() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getSourceSavepointIdentifier();
        } else if (job instanceof TapeBackupRecoveryJob) {
            final TapeBackupRecoveryJob brj = (TapeBackupRecoveryJob) job;
            return StringUtils.buildExtendedSavepoint(brj.getSourceSavepointIdentifier(), brj.getInternalSourceIdentifier());
        } else if (job instanceof VmRecoveryJob) {
            return ((VmRecoveryJob) job).getSourceSavepointIdentifier();
        } else if (job instanceof VmBootJob) {
            return ((VmBootJob) job).getSavepointIdentifier();
        } else {
            return super.getSourceSavepoint();
        }
    }

    /**
     * Any tape recovery job counts as reading from tape, with no check of its storage type.
     */
    @Override
    public boolean isSourceTapeRepository() {
        if (job instanceof TapeBackupRecoveryJob) {
            return true;
        } else {
            return super.isSourceTapeRepository();
        }
    }

    /**
     * The cartridge UUID is taken only from a tape library location or a standalone drive
     * location. A tape job with any other storage, and every non-tape job, falls through to the
     * base ticket.
     */
    @Override
    public String getSourceCartridgeUuid() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob) {
            final PluginBackupDataStorage storage = ((TapeBackupRecoveryJob) job).getSourceBackupDataStorage();
            if (storage instanceof PluginTapeLibraryBackupLocation) {
                return ((PluginTapeLibraryBackupLocation) storage).getCartridge().getUuid();
            } else if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
                return ((PluginTapeStandaloneDriveBackupLocation) storage).getCartridge().getUuid();
            }
        }
        return super.getSourceCartridgeUuid();
    }

    /**
     * Reads through getJob() rather than the job field; returns false for any job that is not a
     * tape recovery.
     */
    public boolean isSingleRecoveryPoint() {
        if (getJob() instanceof TapeBackupRecoveryJob) {
            final TapeBackupRecoveryJob backupRecoveryJob = (TapeBackupRecoveryJob) getJob();
            return backupRecoveryJob.isSingleRecoveryPoint();
        }
        return false;
    }

    /**
     * Returns the last-recovery-point flag, with the same job-type rule as isSingleRecoveryPoint.
     */
    public boolean isLastRecoveryPoint() {
        if (getJob() instanceof TapeBackupRecoveryJob) {
            final TapeBackupRecoveryJob backupRecoveryJob = (TapeBackupRecoveryJob) getJob();
            return backupRecoveryJob.isLastRecoveryPoint();
        }
        return false;
    }
}
