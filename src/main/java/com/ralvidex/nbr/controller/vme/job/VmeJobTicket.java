/*
 * Adapts a generic job ticket to the hypervisor backup, recovery, tape recovery and backup copy
 * job models by checking the runtime type of the inherited job and delegating each setting to the
 * matching model, or to the base class when no branch matches. Transporter getters build
 * Transporter wrappers from host info and attach proxy host info when the model supplies a
 * separate proxy. The target and direct-connect transporters are cached in inherited fields after
 * the first successful build. The source transporter is rebuilt on every call. Bandwidth getters
 * turn the model's limit into the value the base class expects, gated by inherited throttle flags.
 */
package com.ralvidex.nbr.controller.vme.job;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_FALLBACK_ACTION;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.JobConstants.FULL_BACKUP_MODE;
import com.company.product.api.plugin.features.job.JobConstants.NETWORK_ACCELERATION_MODE;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeManagerInfo;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vme.job.backup.VmBackupJobImpl;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.libs.vme.service.VmeService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;

/**
 * Most getters follow one pattern: test the job against each supported model type in a fixed order
 * and fall back to the base class, a fixed value or an ActionException when none match.
 */
public class VmeJobTicket extends JobTicket {
    /**
     * Optional lock service; stays null until withLockService is called, and getLockService
     * returns it unchanged.
     */
    private PluginLockService lock = null;

    public VmeJobTicket(StatefulJob vmeJob, JobStopListener stopListener) {
        super(vmeJob, stopListener);
    }

    public void cleanup() {
        // nothing to clean up
    }

    /**
     * Fluent setter so the lock can be attached right after construction; a later call replaces
     * the earlier service.
     */
    public VmeJobTicket withLockService(PluginLockService lock) {
        this.lock = lock;
        return this;
    }

    public PluginLockService getLockService() {
        return lock;
    }

    /**
     * The instanceof check cannot verify the generic parameter, so the cast to the
     * hypervisor-host-typed save job is unchecked; any non-save job yields INTERNAL_ERROR.
     */
    public VmSaveJob<VmeHypervisorHostInfo> getSaveJob() throws ActionException {
        if (job instanceof VmSaveJob) {
            return (VmSaveJob<VmeHypervisorHostInfo>)job;
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    public VmBackupJob getBackupJob() throws ActionException {
        if (job instanceof VmBackupJob) {
            return (VmBackupJob)job;
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    public BackupRecoveryJob getBackupRecoveryJob() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return (BackupRecoveryJob)job;
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    public TapeBackupRecoveryJob getTapeBackupRecoveryJob() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob) {
            return (TapeBackupRecoveryJob)job;
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    /**
     * Only backup jobs carry source host info; recovery, tape and copy jobs fail with
     * INTERNAL_ERROR rather than returning null.
     */
    public VmeHypervisorHostInfo getVmeSourceHostInfo() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getSourceHostInfo();
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    /**
     * Rebuilds the inherited sourceTransporter on every call, so each call returns a new instance
     * and replaces the previous one.
     */
    @Override
    public Transporter getSourceTransporter() throws ActionException {
        // Branch order matters when a job implements more than one model; the first matching type
        // supplies the transporter info.
        if (job instanceof VmBackupJob) {
            sourceTransporter = new Transporter(((VmBackupJob) job).getSourceTransporter());
        } else if (job instanceof BackupRecoveryJob) {
            sourceTransporter = new Transporter(((BackupRecoveryJob) job).getSourceTransporter());
        } else if (job instanceof TapeBackupRecoveryJob) {
            sourceTransporter = new Transporter(((TapeBackupRecoveryJob) job).getSourceTransporter());
        } else if (job instanceof BackupCopyJob) {
            sourceTransporter = new Transporter(((BackupCopyJob) job).getSourceTransporter());
        } else {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }

        // A proxy is attached only if the transporter info has none yet, and only for save and
        // copy jobs; recovery jobs get their proxy on the target side instead.
        if (sourceTransporter.getInfo().getTransporterHostProxyInfo() == null &&
                (job instanceof VmSaveJob || job instanceof BackupCopyJob)) {
            // The ternary relies on the enclosing condition: if the job is not a save job it must
            // be a copy job, so the second cast holds.
            TransporterHostInfo proxyTransporter = job instanceof VmSaveJob
                    ? ((VmSaveJob) job).getSourceProxyTransporter()
                    : ((BackupCopyJob) job).getSourceProxyTransporter();
            // With no proxy configured the transporter is returned without proxy info, and the
            // caller connects to the source host directly.
            if (proxyTransporter != null) {
                sourceTransporter.getInfo().setTransporterHostProxyInfo(
                        new TransporterHostProxyInfo(proxyTransporter.getHost(), proxyTransporter.getPort(),
                                proxyTransporter.getKey(), proxyTransporter.getFingerprint(),
                                proxyTransporter.getUuid(), proxyTransporter.isActiveDirectConnect(),
                                proxyTransporter.getInternalPort(), proxyTransporter.isSupportsBottleneckDetection()));
            }
        }
        return sourceTransporter;
    }

    /**
     * Unlike the source side, the result is cached in targetTransporter, so the fallback choice
     * below is made once per ticket.
     */
    @Override
    public Transporter getTargetTransporter() throws ActionException {
        if (null == targetTransporter) {
            if (job instanceof VmSaveJob) {
                TransporterHostInfo transporter = ((VmSaveJob) job).getTargetTransporter();

                // A job with no separate target transporter reuses its source transporter, for
                // example a backup whose data is written by the same host that reads it.
                if (null == transporter) {
                    transporter = ((VmSaveJob) job).getSourceTransporter();
                }

                targetTransporter = new Transporter(transporter);
            } else if (job instanceof BackupRecoveryJob) {
                TransporterHostInfo transporter = ((BackupRecoveryJob) job).getTargetTransporter();

                if (null == transporter) {
                    transporter = ((BackupRecoveryJob) job).getSourceTransporter();
                }

                targetTransporter = new Transporter(transporter);
            } else if (job instanceof TapeBackupRecoveryJob) {
                TransporterHostInfo transporter = ((TapeBackupRecoveryJob) job).getTargetTransporter();

                if (null == transporter) {
                    transporter = ((TapeBackupRecoveryJob) job).getSourceTransporter();
                }

                targetTransporter = new Transporter(transporter);
            } else {
                // Other job types, such as backup copy, use the base class result as is and skip
                // the proxy step below.
                return super.getTargetTransporter();
            }
        }

        // Runs on every call, including cached ones, but only sets proxy info while it is still
        // null, so repeated calls do not overwrite it.
        if (targetTransporter.getInfo().getTransporterHostProxyInfo() == null &&
                (job instanceof BackupRecoveryJob || job instanceof TapeBackupRecoveryJob)) {
            TransporterHostInfo proxyTransporter = job instanceof BackupRecoveryJob
                    ? ((BackupRecoveryJob) job).getTargetProxyTransporter()
                    : ((TapeBackupRecoveryJob) job).getTargetProxyTransporter();
            if (proxyTransporter != null) {
                targetTransporter.getInfo().setTransporterHostProxyInfo(
                        new TransporterHostProxyInfo(proxyTransporter.getHost(), proxyTransporter.getPort(),
                                proxyTransporter.getKey(), proxyTransporter.getFingerprint(),
                                proxyTransporter.getUuid(), proxyTransporter.isActiveDirectConnect(),
                                proxyTransporter.getInternalPort(), proxyTransporter.isSupportsBottleneckDetection()));
            }
        }

        return targetTransporter;
    }

    /**
     * Only backup jobs take their target repository from the model; the other job types defer to
     * the base class.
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
     * Derived from the same repository lookup as getTargetRepository, so for backup jobs the two
     * always agree on whether a repository exists.
     */
    @Override
    public boolean isTargetRepository() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getTargetBackupRepository() != null;
        } else {
            return super.isTargetRepository();
        }
    }

    /**
     * For backup jobs the data storage is the target repository itself, returned through its
     * PluginBackupDataStorage type.
     */
    @Override
    public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getTargetBackupRepository();
        } else {
            return super.getTargetBackupDataStorage();
        }
    }

    /**
     * Unlike most getters here, a non-save job yields INVALID_ARGUMENT rather than INTERNAL_ERROR.
     */
    public JobObjectInfo getSourceVm() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).getSourceVm();
        }
        throw new ActionException(FailureReason.INVALID_ARGUMENT);
    }

    @Override
    public String getTargetBackup() throws ActionException {
        if (job instanceof VmBackupJob) {
            // A backup job without a target backup object returns null instead of failing; callers
            // must handle null.
            if (null == ((VmBackupJob) job).getTargetBackupObject()) {
                return null;
            }
            return ((VmBackupJob) job).getTargetBackupObject().getIdentifier();
        } else {
            return super.getTargetBackup();
        }
    }

    /**
     * Returns the UUID of the last savepoint recorded by the backup model, which may be null when
     * the model holds none.
     */
    @Override
    public String getTargetPreviousSavepoint() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getLastSavepointUuid();
        } else {
            return super.getTargetPreviousSavepoint();
        }
    }

    /**
     * The network acceleration mode from the job model is what this ticket reports as its data
     * compression setting.
     */
    @Override
    public NETWORK_ACCELERATION_MODE getDataCompression() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).getNetworkAccelerationMode();
        } else if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getNetworkAccelerationMode();
        } else if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getNetworkAccelerationMode();
        }

        return super.getDataCompression();
    }

    @Override
    public boolean useDataEncryption() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob)job).isEncryptData();
        } else if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob)job).isEncryptData();
        } else if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob)job).isEncryptData();
        }
        return super.useDataEncryption();
    }

    /**
     * The state argument is used only by the base class; save jobs take the mode from the model
     * alone.
     */
    @Override
    public DIFF_TRACKING_MODE changesTrackingMode(ExecutionState<?> state) {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).getDiffTrackingMode();
        } else {
            return super.changesTrackingMode(state);
        }
    }

    /**
     * Save jobs only; any other job type yields INTERNAL_ERROR.
     */
    public DIFF_TRACKING_FALLBACK_ACTION cbtFallbackAction() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).getDiffTrackingFallbackAction();
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    /**
     * Save, recovery and tape recovery jobs each give their own count; other types use the base
     * count.
     */
    @Override
    public int getDisksToProcess() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).getDisksToProcess();
        } else if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getDisksToProcess();
        } else if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getDisksToProcess();
        }
        return super.getDisksToProcess();
    }

    /**
     * Quiescing maps to the model's app-aware processing flag; non-save jobs fail rather than
     * default to false.
     */
    public boolean useQuiescing() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob)job).isUseAppAwareProcessing();
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    public boolean ignoreQuiescingFailure() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob)job).isIgnoreAppAwareProcessingFailure();
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    /**
     * True only for a full backup whose mode is SYNTHETIC; calling equals on the constant means a
     * null mode yields false rather than throwing.
     */
    @Override
    public boolean isFullWithBackupMerge() {
        if (job instanceof VmBackupJob) {
            return (((VmBackupJob) job).isFullBackup()
                    && FULL_BACKUP_MODE.SYNTHETIC.equals(((VmBackupJob) job).getFullBackupMode()));
        } else {
            return super.isFullWithBackupMerge();
        }
    }

    /**
     * Same rule as isFullWithBackupMerge but for ACTIVE mode, so for a backup job at most one of
     * the two can be true.
     */
    @Override
    public boolean isFullWithActiveBackup() {
        if (job instanceof VmBackupJob) {
            return (((VmBackupJob) job).isFullBackup()
                    && FULL_BACKUP_MODE.ACTIVE.equals(((VmBackupJob) job).getFullBackupMode()));
        } else {
            return super.isFullWithActiveBackup();
        }
    }

    @Override
    public boolean isFullBackup() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob)job).isFullBackup();
        } else {
            return super.isFullBackup();
        }
    }

    @Override
    public boolean shouldSkipSwap() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob)job).isSkipSwap();
        } else {
            return super.shouldSkipSwap();
        }
    }

    @Override
    public boolean shouldSkipUnusedBlocks() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob)job).isSkipUnusedBlocks();
        } else {
            return super.shouldSkipUnusedBlocks();
        }
    }

    @Override
    public boolean shouldCheckSkipUnusedBlocks() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob)job).isCheckSkipUnusedBlocks();
        } else {
            return super.shouldCheckSkipUnusedBlocks();
        }
    }

    /**
     * Profiling is read from save and tape recovery jobs; plain backup recovery jobs use the base
     * setting.
     */
    @Override
    public boolean isProfilingEnabled() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).isProfilingEnabled();
        } else if (job instanceof TapeBackupRecoveryJob){
            return ((TapeBackupRecoveryJob) job).isProfilingEnabled();
        } else {
            return super.isProfilingEnabled();
        }
    }

    /**
     * When the inherited read throttle flag is off the limit is 0 whatever the model says.
     */
    @Override
    public long getSourceBandwidthLimit() {
        if (!throttleDataReading) {
            return 0;
        }

        // Stays null for job types without a limit, which sends the method to the base class
        // value.
        Long bps = null;
        if (job instanceof VmBackupJob) {
            bps = ((VmBackupJob) job).getBandwidthLimit();
        } else if (job instanceof BackupRecoveryJob) {
            bps = ((BackupRecoveryJob) job).getBandwidthLimit();
        } else if (job instanceof TapeBackupRecoveryJob) {
            bps = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
        }

        // A model that returns a null limit also falls back to the base class value.
        if (null == bps) {
            return super.getSourceBandwidthLimit();
        } else {
            // The model value is divided by 8, and -1 maps to 0; for example 800000 becomes 100000
            // and -1 becomes 0.
            return -1 == bps ? 0 : bps / 8;
        }
    }

    /**
     * Same conversion as the source limit, gated by the inherited write throttle flag.
     */
    @Override
    public long getTargetBandwidthLimit() {
        if (!throttleDataWriting) {
            return 0;
        }

        Long bps = null;
        if (job instanceof VmBackupJob) {
            bps = ((VmBackupJob) job).getBandwidthLimit();
        } else if (job instanceof BackupRecoveryJob) {
            bps = ((BackupRecoveryJob) job).getBandwidthLimit();
        } else if (job instanceof TapeBackupRecoveryJob) {
            bps = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
        }

        if (null == bps) {
            return super.getTargetBandwidthLimit();
        } else {
            return -1 == bps ? 0 : bps / 8;
        }
    }

    /**
     * Same conversion again, gated by the inherited transfer throttle flag; all three limits share
     * one model value.
     */
    @Override
    public long getProxyBandwidthLimit() {
        if (!throttleDataTransfer) {
            return 0;
        }

        Long bps = null;
        if (job instanceof VmBackupJob) {
            bps = ((VmBackupJob) job).getBandwidthLimit();
        } else if (job instanceof BackupRecoveryJob) {
            bps = ((BackupRecoveryJob) job).getBandwidthLimit();
        } else if (job instanceof TapeBackupRecoveryJob) {
            bps = ((TapeBackupRecoveryJob) job).getBandwidthLimit();
        }

        if (null == bps) {
            return super.getProxyBandwidthLimit();
        } else {
            return -1 == bps ? 0 : bps / 8;
        }
    }

    @Override
    public byte[] getSourceVmMetadata() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob)job).getSourceVmMetadata();
        } else {
            return super.getSourceVmMetadata();
        }
    }

    /**
     * For tape recovery the source backup identifier comes from the model's source backup object.
     */
    @Override
    public String getSourceBackup() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob)job).getSourceBackupObject().getIdentifier();
        } else {
            return super.getSourceBackup();
        }
    }

    /**
     * The tape savepoint string is built by the helper from the savepoint identifier and the
     * internal source identifier.
     */
    @Override
    public String getSourceSavepoint() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob) {
            TapeBackupRecoveryJob tapeJob = (TapeBackupRecoveryJob)job;
            return StringUtils.buildExtendedSavepoint(tapeJob.getSourceSavepointIdentifier(), tapeJob.getInternalSourceIdentifier());
        } else {
            return super.getSourceSavepoint();
        }
    }

    /**
     * For tape recovery the model's source data storage is cast to a repository type.
     */
    @Override
    public PluginBackupRepository getSourceRepository() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob) {
            return (PluginBackupRepository) ((TapeBackupRecoveryJob)job).getSourceBackupDataStorage();
        } else {
            return super.getSourceRepository();
        }
    }

    @Override
    public PluginBackupDataStorage getSourceBackupDataStorage() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob)job).getSourceBackupDataStorage();
        } else {
            return super.getSourceBackupDataStorage();
        }
    }

    /**
     * Any tape recovery job counts as reading from tape, whatever storage object it holds.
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
     * Only tape library and standalone drive locations give a cartridge UUID; other storage types,
     * or non-tape jobs, use the base class.
     */
    @Override
    public String getSourceCartridgeUuid() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob) {
            PluginBackupDataStorage storage = ((TapeBackupRecoveryJob)job).getSourceBackupDataStorage();
            if (storage instanceof PluginTapeLibraryBackupLocation) {
                return ((PluginTapeLibraryBackupLocation)storage).getCartridge().getUuid();
            } else if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
                return ((PluginTapeStandaloneDriveBackupLocation)storage).getCartridge().getUuid();
            }
        }
        return super.getSourceCartridgeUuid();
    }

    /**
     * Non-tape jobs always return false here and never consult the base class.
     */
    @Override
    public boolean isSingleRecoveryPoint() {
        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).isSingleRecoveryPoint();
        } else {
            return false;
        }
    }

    /**
     * Builds a new service client from the job's manager connection details on each call; copy and
     * other job types have none.
     */
    public VmeService getVmeService() throws Exception {
        VmeManagerInfo info = null;
        if (job instanceof VmBackupJob) {
            info = ((VmBackupJob)job).getManagerInfo();
        } else if (job instanceof BackupRecoveryJob) {
            info = ((BackupRecoveryJob)job).getManagerInfo();
        } else if (job instanceof TapeBackupRecoveryJob) {
            info = ((TapeBackupRecoveryJob)job).getManagerInfo();
        }
        // A missing manager info gives null rather than an exception, so callers must check the
        // result.
        if (null == info) {
            return null;
        }
        // The last constructor argument is passed as null.
        return new VmeService(info.getHost(), info.getPort(), info.getUsername(), info.getPassword(), null);
    }

    /**
     * Null means the job is not a backup job; the model value itself may also be null.
     */
    public Long getSourceVmId() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob)job).getSourceVmId();
        } else {
            return null;
        }
    }

    public Long getSourceServerId() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob)job).getSourceServerId();
        } else {
            return null;
        }
    }

    /**
     * Only backup jobs define a timestamp format; others yield NOT_SUPPORTED.
     */
    public String getTimestampFormat() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob)job).getTimestampFormat();
        } else {
            throw new ActionException(FailureReason.NOT_SUPPORTED);
        }
    }

    /**
     * Picks the transporter used for a direct connection on the source side and caches it once
     * found.
     */
    public Transporter getSourceDirectConnectTransporter() throws ActionException {
        if (sourceDirectConnectTransporter == null) {
            TransporterHostInfo proxyTransporter = null;
            // This checks the concrete backup job class, not the VmBackupJob interface used
            // elsewhere in this class.
            if (job instanceof VmBackupJobImpl) {
                proxyTransporter = ((VmBackupJobImpl) job).getSourceProxyTransporter();
            } else if (job instanceof BackupCopyJob) {
                proxyTransporter = ((BackupCopyJob) job).getSourceProxyTransporter();
            }

            // An explicit proxy from the job wins; otherwise the source transporter is used only
            // if its info flags it as a proxy.
            if (proxyTransporter != null) {
                sourceDirectConnectTransporter = new Transporter(proxyTransporter);
            } else if (getSourceTransporter() != null && getSourceTransporter().getInfo().isProxyTransporter()) {
                sourceDirectConnectTransporter = getSourceTransporter();
            }
        }
        return sourceDirectConnectTransporter;
    }

    /**
     * Target-side counterpart of getSourceDirectConnectTransporter, looking up proxies from
     * backup, recovery and tape recovery jobs.
     */
    public Transporter getTargetDirectConnectTransporter() throws ActionException {
        if (targetDirectConnectTransporter == null) {
            TransporterHostInfo proxyTransporter = null;
            if (job instanceof VmBackupJobImpl) {
                proxyTransporter = ((VmBackupJobImpl) job).getTargetProxyTransporter();
            } else if (job instanceof BackupRecoveryJob) {
                proxyTransporter = ((BackupRecoveryJob) job).getTargetProxyTransporter();
            } else if (job instanceof TapeBackupRecoveryJob) {
                proxyTransporter = ((TapeBackupRecoveryJob) job).getTargetProxyTransporter();
            }

            if (proxyTransporter != null) {
                targetDirectConnectTransporter = new Transporter(proxyTransporter);
            } else if (getTargetTransporter() != null && getTargetTransporter().getInfo().isProxyTransporter()) {
                targetDirectConnectTransporter = getTargetTransporter();
            }
        }
        return targetDirectConnectTransporter;
    }
}
