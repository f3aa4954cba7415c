/*
 * Answers the execution engine's questions about one wrapped job by checking which job interface
 * it implements: save or backup, recovery, or transport-mode aware. It then reads the matching
 * getter, and defers to the JobTicket base when no branch applies. vCloud service connections for
 * the source (save jobs) and target (recovery jobs) are opened lazily under the object's monitor
 * and reused until cleanup() closes them. Transporters and the label-normalized recovery mapping
 * are also built on first use and cached. The source type is plain state that callers set and
 * read.
 */
package com.ralvidex.nbr.controller.vcloud.job;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsTransportMode;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vcloud.transporter.model.VcloudTransporterHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vcloud.utils.StringUtils;
import com.ralvidex.nbr.controller.vcloud.utils.VcloudService;

import java.util.HashMap;
import java.util.Map;

public class VcloudJobTicket extends JobTicket {

    /**
     * Opened by getVcloudSource on first use and closed and cleared by cleanup; every access
     * happens inside synchronized(this).
     */
    private VcloudService source = null;
    private VcloudService target = null;
    /**
     * Filled once by getRecoveryMapping and returned on every later call.
     */
    private BackupRecoveryMappingInfo patchedRecoveryMapping = null;
    private AbstractPluginBackupObject sourceType;

    public VcloudJobTicket(StatefulJob job, JobStopListener stop) {
        super(job, stop);
    }

    /**
     * Nulling the fields after close makes a later getVcloudSource or getVcloudTarget open a fresh
     * service. A second cleanup call finds both fields null and does nothing.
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
     * This getter and the two below throw INTERNAL_ERROR when the wrapped job is not of the
     * requested kind, so callers must only use them for matching jobs.
     */
    public VmSaveJob<VcloudHypervisorHostInfo> getSaveJob()
        throws ActionException {
        if (job instanceof VmSaveJob) {
            return (VmSaveJob<VcloudHypervisorHostInfo>) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public VmBackupJob getBackupJob()
        throws ActionException {
        if (job instanceof VmBackupJob) {
            return (VmBackupJob) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    public BackupRecoveryJob getBackupRecoveryJob()
        throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return (BackupRecoveryJob) job;
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    /**
     * The first call builds the service from the save job's source host info, cast to the vCloud
     * host type. Later calls return that same instance until cleanup. For any other job kind it
     * throws INTERNAL_ERROR.
     */
    public VcloudService getVcloudSource()
        throws ActionException {
        synchronized (this) {
            if (null == source) {
                if (job instanceof VmSaveJob) {
                    source = new VcloudService((VcloudHypervisorHostInfo) ((VmSaveJob) job).getSourceHostInfo());
                } else {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }
            }
            return source;
        }
    }

    /**
     * Works like getVcloudSource, but is built from the recovery job's target host info and only
     * allowed for BackupRecoveryJob.
     */
    public VcloudService getVcloudTarget()
        throws ActionException {
        synchronized (this) {
            if (null == target) {
                if (job instanceof BackupRecoveryJob) {
                    target = new VcloudService(((BackupRecoveryJob) job).getTargetHostInfo());
                } else {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }
            }
            return target;
        }
    }

    @Override
    public JobConstants.DIFF_TRACKING_MODE changesTrackingMode(ExecutionState<?> state) {
        // The state passed in must be the vmware ExecutionState subtype, or the cast throws
        // ClassCastException. The job's own tracking mode is used only when proprietary tracking
        // is not forced and the job is a save job; otherwise the base decides.
        if (false == ((com.ralvidex.nbr.controller.vmware.state.ExecutionState) state).forceProprietaryTracking()
            && (job instanceof VmSaveJob)) {
            return ((VmSaveJob) job).getDiffTrackingMode();
        }
        return super.changesTrackingMode(state);
    }

    /**
     * Only save jobs carry a fallback action; any other job kind throws INTERNAL_ERROR.
     */
    public JobConstants.DIFF_TRACKING_FALLBACK_ACTION cbtFallbackAction()
        throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).getDiffTrackingFallbackAction();
        }
        throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
    }

    @Override
    public JobConstants.NETWORK_ACCELERATION_MODE getDataCompression() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).getNetworkAccelerationMode();
        } else if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getNetworkAccelerationMode();
        }
        return super.getDataCompression();
    }

    @Override
    public boolean useDataEncryption() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).isEncryptData();
        } else if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).isEncryptData();
        }
        return super.useDataEncryption();
    }

    @Override
    public Transporter getSourceTransporter()
        throws ActionException {
        // The result is cached in the inherited sourceTransporter field. When the job supplies no
        // transporter info, the base result is returned without caching, so each call asks the
        // base again.
        if (null == sourceTransporter) {
            TransporterHostInfo transporter = null;
            if (job instanceof VmSaveJob) {
                transporter = ((VmSaveJob) job).getSourceTransporter();
            } else if (job instanceof BackupRecoveryJob) {
                transporter = ((BackupRecoveryJob) job).getSourceTransporter();
            }
            if (null == transporter) {
                return super.getSourceTransporter();
            }

            sourceTransporter = new Transporter(transporter);
        }
        return sourceTransporter;
    }

    /**
     * Fails with INTERNAL_ERROR when the resolved transporter has no info or its info is not the
     * vCloud transporter type.
     */
    public VcloudTransporterHostInfo getSourceVcloudTransporter()
        throws ActionException {
        final com.company.product.api.plugin.features.transporter.model.TransporterHostInfo transporter
            = getSourceTransporter()
            .getInfo();
        if (null == transporter || !((Object) transporter instanceof VcloudTransporterHostInfo)) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        return (VcloudTransporterHostInfo) (Object) transporter;
    }

    @Override
    public Transporter getTargetTransporter()
        throws ActionException {
        if (null == targetTransporter) {
            TransporterHostInfo transporter = null;
            if (job instanceof VmSaveJob) {
                final com.company.product.api.plugin.features.transporter.model.TransporterHostInfo proxy
                    = ((VmSaveJob) job).getTargetTransporter();
                // A save job with no separate target transporter reuses its source transporter, so
                // both ends of the transfer run through the same host.
                transporter = null != proxy ? proxy : ((VmSaveJob) job).getSourceTransporter();
            } else if (job instanceof BackupRecoveryJob) {
                final com.company.product.api.plugin.features.transporter.model.TransporterHostInfo proxy
                    = ((BackupRecoveryJob) job).getTargetTransporter();
                // Recovery jobs apply the same fallback from the target transporter to the source
                // transporter.
                transporter = null != proxy ? proxy : ((BackupRecoveryJob) job).getSourceTransporter();
            }
            // As for the source, a base result is returned uncached when neither transporter is
            // given.
            if (null == transporter) {
                return super.getTargetTransporter();
            }

            targetTransporter = new Transporter(transporter);
        }
        return targetTransporter;
    }

    /**
     * Same check as getSourceVcloudTransporter, applied to the target transporter.
     */
    public VcloudTransporterHostInfo getTargetVcloudTransporter()
        throws ActionException {
        final com.company.product.api.plugin.features.transporter.model.TransporterHostInfo transporter
            = getTargetTransporter()
            .getInfo();
        if (null == transporter || !((Object) transporter instanceof VcloudTransporterHostInfo)) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        return (VcloudTransporterHostInfo) (Object) transporter;
    }

    @Override
    public PluginBackupRepository getSourceRepository()
        throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getSourceBackupRepository();
        } else {
            return super.getSourceRepository();
        }
    }

    @Override
    public PluginBackupRepository getTargetRepository() throws ActionException {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getTargetBackupRepository();
        } else {
            return super.getTargetRepository();
        }
    }

    @Override
    public boolean isTargetRepository() {
        if (job instanceof VmBackupJob) {
            // True only when the backup job actually names a repository; for other job kinds the
            // base answers.
            return ((VmBackupJob) job).getTargetBackupRepository() != null;
        } else {
            return super.isTargetRepository();
        }
    }

    @Override
    public String getSourceBackup()
        throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getSourceBackupObject().getIdentifier();
        } else {
            return super.getSourceBackup();
        }
    }

    @Override
    public String getSourceSavepoint() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getSourceSavepointIdentifier();
        } else {
            return super.getSourceSavepoint();
        }
    }

    @Override
    public String getTargetBackup()
        throws ActionException {
        if (job instanceof VmBackupJob) {
            // Returns null rather than throwing when the backup job has no target backup object
            // yet.
            if (null == ((VmBackupJob) job).getTargetBackupObject()) {
                return null;
            }
            return ((VmBackupJob) job).getTargetBackupObject().getIdentifier();
        } else {
            return super.getTargetBackup();
        }
    }

    @Override
    public int getDisksToProcess() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).getDisksToProcess();
        } else if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getDisksToProcess();
        } else {
            return super.getDisksToProcess();
        }
    }

    public JobConstants.TRANSPORT_MODE getTransporterMode()
        throws ActionException {
        // SupportsTransportMode is tested first, so a job implementing both interfaces takes its
        // mode from that interface.
        if (job instanceof SupportsTransportMode) {
            return ((SupportsTransportMode) job).getTransportMode();
        } else if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getTransportMode();
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

    /**
     * True only for AUTO or SAN modes, and only for jobs implementing SupportsTransportMode; every
     * other job gives false.
     */
    public boolean shouldTestSan() {
        if (job instanceof SupportsTransportMode) {
            switch (((SupportsTransportMode) job).getTransportMode()) {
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
     * Hot-add applies in AUTO or HOT_ADD mode when the source transporter is a vCloud transporter
     * with a VM mor id and host info. Its host must also equal the save job's source host.
     * Example: transporter host "h1" and source host "h1" gives true, while source host "h2" gives
     * false. The cast requires the save job to also implement SupportsTransportMode.
     */
    public boolean utilizeSourceHotAdd() {
        if (job instanceof VmSaveJob) {
            TransporterHostInfo transporter = ((VmSaveJob) job).getSourceTransporter();
            switch (((SupportsTransportMode) job).getTransportMode()) {
                case AUTO:
                case HOT_ADD:
                    return ((Object) transporter instanceof VcloudTransporterHostInfo)
                        && (((VcloudTransporterHostInfo) (Object) transporter).getVmMorId() != null)
                        && (((VcloudTransporterHostInfo) (Object) transporter).getHostInfo() != null)
                        && (((VcloudTransporterHostInfo) (Object) transporter).getHostInfo().getHost()
                        .equals(((VcloudHypervisorHostInfo) ((VmSaveJob) job).getSourceHostInfo()).getHost()));
                default:
                    return false;
            }
        }
        return false;
    }

    public boolean utilizeTargetHotAdd() {
        TransporterHostInfo transporter = null;
        // The target transporter is resolved before the job kind is checked. Any ActionException
        // while resolving it makes the answer false.
        try {
            transporter = getTargetTransporter().getInfo();
        } catch (final ActionException ex) {
            return false;
        }

        if (job instanceof BackupRecoveryJob) {
            switch (((BackupRecoveryJob) job).getTransportMode()) {
                case AUTO:
                case HOT_ADD:
                    // Matches the transporter's host against the recovery job's target host, under
                    // the same conditions as utilizeSourceHotAdd.
                    return ((Object) transporter instanceof VcloudTransporterHostInfo)
                        && (((VcloudTransporterHostInfo) (Object) transporter).getVmMorId() != null)
                        && (((VcloudTransporterHostInfo) (Object) transporter).getHostInfo() != null)
                        && (((VcloudTransporterHostInfo) (Object) transporter).getHostInfo().getHost()
                        .equals(((BackupRecoveryJob) job).getTargetHostInfo().getHost()));
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Returns the recovery mapping of the job with the virtual disk labels normalized.
     * The patched mapping is built once and cached.
     *
     * @return recovery mapping with normalized disk labels
     */
    public BackupRecoveryMappingInfo getRecoveryMapping()
        throws ActionException {
        synchronized (this) {
            if (null == patchedRecoveryMapping) {
                BackupRecoveryMappingInfo initialMapping = null;
                if (job instanceof BackupRecoveryJob) {
                    initialMapping = ((BackupRecoveryJob) job).getMappingInfo();
                }

                if (null == initialMapping) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }

                // Only disk labels are rewritten. If two labels normalize to the same key, the
                // entry iterated later in the source map wins.
                final HashMap<String, String> disksMapping = new HashMap<>(initialMapping.getVdiskMapping().size());
                for (final String label : initialMapping.getVdiskMapping().keySet()) {
                    disksMapping.put(StringUtils.normalizeDiskLabel(label),
                            initialMapping.getVdiskMapping().get(label));
                }

                // The datastore, folder and vNIC mapping pass through unchanged. Later changes to
                // the job's mapping are not seen once this cache is set.
                patchedRecoveryMapping =
                        new BackupRecoveryMappingInfo(initialMapping.getDatastoreUuid(),
                                initialMapping.getVmFolder(), disksMapping, initialMapping.getVnicMapping());
            }

            return patchedRecoveryMapping;
        }
    }

    @Override
    public boolean isFullWithBackupMerge() {
        if (job instanceof VmBackupJob) {
            // Requires both a full backup and SYNTHETIC mode. A full backup in any other mode is
            // neither a merge nor, unless ACTIVE, an active full.
            return ((VmBackupJob) job).isFullBackup() && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(((VmBackupJob)
                job).getFullBackupMode());
        } else {
            return super.isFullWithBackupMerge();
        }
    }

    @Override
    public boolean isFullWithActiveBackup() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).isFullBackup() && JobConstants.FULL_BACKUP_MODE.ACTIVE.equals(((VmBackupJob)
                job).getFullBackupMode());
        } else {
            return super.isFullWithActiveBackup();
        }
    }

    @Override
    public boolean isFullBackup() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).isFullBackup();
        } else {
            return super.isFullBackup();
        }
    }

    @Override
    public boolean shouldSkipSwap() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).isSkipSwap();
        } else {
            return super.shouldSkipSwap();
        }
    }

    @Override
    public boolean shouldSkipUnusedBlocks() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob) job).isSkipUnusedBlocks();
        } else {
            return super.shouldSkipUnusedBlocks();
        }
    }

    /**
     * A null limit defers to the base. -1 becomes 0. Any other value is integer-divided by 8, so
     * 1000 gives 125 and 7 gives 0.
     */
    @Override
    public long getSourceBandwidthLimit() {
        Long limit = null;
        if (job instanceof VmBackupJob) {
            limit = ((VmBackupJob) job).getBandwidthLimit();
        } else if (job instanceof BackupRecoveryJob) {
            limit = ((BackupRecoveryJob) job).getBandwidthLimit();
        }
        if (null == limit) {
            return super.getSourceBandwidthLimit();
        }
        return (-1L == limit) ? 0L : limit / 8;
    }

    /**
     * Uses the same job limit and the same -1 and divide-by-8 rule as the source limit.
     */
    @Override
    public long getTargetBandwidthLimit() {
        Long limit = null;
        if (job instanceof VmBackupJob) {
            limit = ((VmBackupJob) job).getBandwidthLimit();
        } else if (job instanceof BackupRecoveryJob) {
            limit = ((BackupRecoveryJob) job).getBandwidthLimit();
        }
        if (null == limit) {
            return super.getTargetBandwidthLimit();
        }
        return (-1L == limit) ? 0L : limit / 8;
    }

    /**
     * Again the same single job limit and conversion, applied to the proxy.
     */
    @Override
    public long getProxyBandwidthLimit() {
        Long limit = null;
        if (job instanceof VmBackupJob) {
            limit = ((VmBackupJob) job).getBandwidthLimit();
        } else if (job instanceof BackupRecoveryJob) {
            limit = ((BackupRecoveryJob) job).getBandwidthLimit();
        }
        if (null == limit) {
            return super.getProxyBandwidthLimit();
        }
        return (-1L == limit) ? 0L : limit / 8;
    }

    /**
     * Jobs other than backup jobs never skip this check.
     */
    public boolean shouldSkipVmwareToolsOutdatedChecking() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).isSkipVmwareToolsOutdatedChecking();
        } else {
            return false;
        }
    }

    @Override
    public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException {
        // The backup repository also serves as the target data storage.
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getTargetBackupRepository();
        } else {
            return super.getTargetBackupDataStorage();
        }
    }

    @Override
    public PluginBackupDataStorage getSourceBackupDataStorage() throws ActionException {
        // For recovery jobs the source repository also serves as the source data storage.
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getSourceBackupRepository();
        } else {
            return super.getSourceBackupDataStorage();
        }
    }

    @Override
    public byte[] getSourceVmMetadata() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getSourceVmMetadata();
        } else {
            return super.getSourceVmMetadata();
        }
    }

    public AbstractPluginBackupObject getSourceType() {
        return sourceType;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public VcloudJobTicket setSourceType(final AbstractPluginBackupObject sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public Map<String, String> getVappNetworkInfo() {
        // Returns null for jobs other than backup jobs, and for backup jobs without vApp network
        // info.
        if (job instanceof VmBackupJob && ((VmBackupJob) job).getVappBackupNetworkInfo() != null) {
            return ((VmBackupJob) job).getVappBackupNetworkInfo().getNetworkInfo();
        }
        return null;
    }

}
