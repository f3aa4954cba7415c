/*
 * Adapts one generic job to the VMware-specific questions the controller asks while running it.
 * Each method tests the job's runtime type with instanceof, casts it, and returns that job type's
 * setting; when no branch applies it falls back to the JobTicket base result or throws
 * ActionException with INTERNAL_ERROR. Hypervisor connections, the two real-time replication
 * services and the normalized recovery mapping are built on first request and then reused, guarded
 * by the ticket's own monitor, and cleanup closes the two hypervisor connections. Transporter
 * lookups turn the job's host info into Transporter objects cached in inherited fields, and the
 * public-IP checks then inspect the transporters of the opposite side of a passive connection.
 */
package com.ralvidex.nbr.controller.vmware.job;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_FALLBACK_ACTION;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.JobConstants.NETWORK_ACCELERATION_MODE;
import com.company.product.api.plugin.features.job.JobConstants.TRANSPORT_MODE;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsTransportMode;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJob;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJob;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.PublicIpUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.realtime.replication.RealtimeReplicationServiceImpl;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;

import java.util.HashMap;

/**
 * VMware VMs-specific extension of JobTicket
 *
 */
public class VmwareJobTicket extends JobTicket {
    /**
     * Connection built from the job's source host info on the first getVmwareSource call. cleanup
     * closes and clears it, after which the next call opens a new one.
     */
    private VmwareService source = null;
    /**
     * Target-side counterpart of source. It is opened by getVmwareTarget and released by cleanup
     * in the same way.
     */
    private VmwareService target = null;
    /**
     * Real-time replication client for the job's IO filter daemon host. getIoFilterDaemon creates
     * it once and it is then kept for the ticket's life.
     */
    private RealtimeReplicationService ioFilterDaemon = null;
    /**
     * Real-time replication client for the journal service host. getJournalService creates it once
     * without a host detector.
     */
    private RealtimeReplicationService journalService = null;
    /**
     * Copy of the job's recovery mapping with normalized disk labels. getRecoveryMapping builds it
     * once so every caller sees the same keys.
     */
    private BackupRecoveryMappingInfo patchedRecoveryMapping = null;

    /**
     * Passes the job and its stop listener to JobTicket. Nothing VMware-specific is built until a
     * getter asks for it.
     */
    public VmwareJobTicket(StatefulJob job, JobStopListener stop) {
        super(job, stop);
    }

    /**
     * Closes the lazily opened hypervisor connections under the same monitor their getters use, so
     * a getter cannot hand out a connection while it is being closed. Nulling the fields lets a
     * later getter open a fresh connection. A second call does nothing because each field is
     * checked for null first.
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
     * Returns the job as a save job typed to VMware hypervisor host info. The type argument is
     * unchecked, so it is only as accurate as the job that was passed in. This getter and the
     * typed getters below treat a mismatched job type as an internal error instead of returning
     * null.
     */
    public VmSaveJob<VmwareHypervisorHostInfo> getSaveJob() throws ActionException {
        if (job instanceof VmSaveJob) {
            return (VmSaveJob<VmwareHypervisorHostInfo>) job;
        }

        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    public VmReplicationJob getReplicateJob() throws ActionException {
        if (job instanceof VmReplicationJob) {
            return (VmReplicationJob) job;
        } else {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
    }

    public BackupReplicationJob getReplicateFromBackupJob() throws ActionException {
        if (job instanceof BackupReplicationJob) {
            return (BackupReplicationJob) job;
        } else {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
    }

    public VmRecoveryJob getReplicaRecoveryJob() throws ActionException {
        if (job instanceof VmRecoveryJob) {
            return (VmRecoveryJob) job;
        } else {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
    }

    public VmBackupJob getBackupJob() throws ActionException {
        if (job instanceof VmBackupJob) {
            return (VmBackupJob) job;
        } else {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
    }

    public BackupRecoveryJob getBackupRecoveryJob() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return (BackupRecoveryJob) job;
        } else {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
    }

    public TapeBackupRecoveryJob getTapeBackupRecoveryJob() throws ActionException {
        if (job instanceof TapeBackupRecoveryJob) {
            return (TapeBackupRecoveryJob) job;
        } else {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
    }

    public VmBootJob getBackupFlashBootJob() throws ActionException {
        if (job instanceof VmBootJob) {
            return (VmBootJob) job;
        } else {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
    }

    /**
     * Opens the source connection on the first call. A save job is checked before a recovery job,
     * so a job that implements both uses the save job's source host. Any other job type throws
     * INTERNAL_ERROR and leaves the field null, so a later call repeats the lookup.
     */
    public VmwareService getVmwareSource() throws ActionException {
        synchronized (this) {
            if (null == this.source) {
                if (job instanceof VmSaveJob) {
                    this.source = new VmwareService(((VmSaveJob<VmwareHypervisorHostInfo>) job).getSourceHostInfo());
                } else if (job instanceof VmRecoveryJob) {
                    this.source = new VmwareService(((VmRecoveryJob) job).getSourceHostInfo());
                } else {
                    throw new ActionException(FailureReason.INTERNAL_ERROR);
                }
            }
            return this.source;
        }
    }

    /**
     * Follows the same lazy pattern for the target side across the five job types that carry
     * target host info; the first matching instanceof branch wins. A plain save job has no target
     * connection here and throws INTERNAL_ERROR.
     */
    public VmwareService getVmwareTarget() throws ActionException {
        synchronized (this) {
            if (null == this.target) {
                if (job instanceof VmReplicationJob) {
                    this.target = new VmwareService(((VmReplicationJob) job).getTargetHostInfo());
                } else if (job instanceof BackupRecoveryJob) {
                    this.target = new VmwareService(((BackupRecoveryJob) job).getTargetHostInfo());
                } else if (job instanceof TapeBackupRecoveryJob) {
                    this.target = new VmwareService(((TapeBackupRecoveryJob) job).getTargetHostInfo());
                } else if (job instanceof BackupReplicationJob) {
                    this.target = new VmwareService(((BackupReplicationJob) job).getTargetHostInfo());
                } else if (job instanceof VmBootJob) {
                    this.target = new VmwareService(((VmBootJob) job).getTargetHostInfo());
                } else {
                    throw new ActionException(FailureReason.INTERNAL_ERROR);
                }
            }
            return this.target;
        }
    }

    @Override
    public DIFF_TRACKING_MODE changesTrackingMode(final ExecutionState<?> state) {
        // The state is cast to the VMware ExecutionState subtype, so callers must pass that
        // subtype. Unless proprietary tracking is forced, a save job uses the diff tracking mode
        // configured on the job. When it is forced, a save job falls through to the checks below.
        if (!((com.ralvidex.nbr.controller.vmware.state.ExecutionState) state).forceProprietaryTracking()) {
            if (job instanceof VmSaveJob) {
                return ((VmSaveJob<?>) job).getDiffTrackingMode();
            }
        }
        // Backup replication always gets DOUBLE_CHECK, whatever the force flag says. Other job
        // types get the base mode.
        if (job instanceof BackupReplicationJob) {
            return DIFF_TRACKING_MODE.DOUBLE_CHECK;
        }
        return super.changesTrackingMode(state);
    }

    /**
     * Only save jobs carry a fallback action for when change tracking cannot be used. Asking for
     * it on any other job type is an internal error.
     */
    public DIFF_TRACKING_FALLBACK_ACTION cbtFallbackAction() throws ActionException {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).getDiffTrackingFallbackAction();
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    @Override
    public NETWORK_ACCELERATION_MODE getDataCompression() {
        // Save jobs and the two recovery job types read their own network acceleration setting.
        // Replication from backup, flash boot and other types use the base default.
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).getNetworkAccelerationMode();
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
        // Follows the same three job types as getDataCompression. Every other job type uses the
        // base encryption setting.
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).isEncryptData();
        }
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).isEncryptData();
        }
        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).isEncryptData();
        }

        return super.useDataEncryption();
    }

    @Override
    public Transporter getSourceTransporter() throws ActionException {
        // Once a transporter is resolved it is kept in the inherited field, so the job is read
        // only until one is found. When no branch yields host info, the base result is returned
        // and nothing is cached here, so the lookup repeats on every call.
        if (null == sourceTransporter) {
            TransporterHostInfo transporter = null;

            if (job instanceof VmSaveJob) {
                transporter = ((VmSaveJob<?>) job).getSourceTransporter();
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

    public VmwareTransporterHostInfo getSourceVmwareTransporter() throws ActionException {
        // Throws INTERNAL_ERROR when the resolved source transporter has no info, or its info is
        // not the VMware-specific host info type.
        final TransporterHostInfo transporter = getSourceTransporter().getInfo();
        if (null == transporter || !(transporter instanceof VmwareTransporterHostInfo)) {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
        return (VmwareTransporterHostInfo) transporter;
    }

    @Override
    public Transporter getTargetTransporter() throws ActionException {
        // A manually set target proxy wins. Without one, the job's source transporter is reused
        // for the target side, so both sides go through the same transporter. Example: a backup
        // recovery job with no target proxy and source transporter S ends up caching a new
        // Transporter wrapping S.
        if (null == targetTransporter) {
            TransporterHostInfo transporter = null;
            if (job instanceof VmSaveJob) {
                final TransporterHostInfo proxy = ((VmSaveJob<?>) job).getTargetTransporter(); //manually added proxy to transport from Relay/Daemon to Target host
                transporter = null != proxy ? proxy : ((VmSaveJob<?>) job).getSourceTransporter();
            } else if (job instanceof BackupRecoveryJob) {
                final TransporterHostInfo proxy = ((BackupRecoveryJob) job).getTargetTransporter();
                transporter = null != proxy ? proxy : ((BackupRecoveryJob) job).getSourceTransporter();
            } else if (job instanceof TapeBackupRecoveryJob) {
                final TransporterHostInfo proxy = ((TapeBackupRecoveryJob) job).getTargetTransporter();
                transporter = null != proxy ? proxy : ((TapeBackupRecoveryJob) job).getSourceTransporter();
            } else if (job instanceof BackupReplicationJob) {
                final TransporterHostInfo proxy = ((BackupReplicationJob) job).getTargetTransporter();
                transporter = null != proxy ? proxy : ((BackupReplicationJob) job).getSourceTransporter();
            } else if (job instanceof VmBootJob) {
                // Flash boot uses only its proxy transporter. With none, the method returns null
                // at once: it skips the base fallback and leaves the cache empty, so callers must
                // handle null for this job type.
                transporter = ((VmBootJob) job).getProxyTransporter();
                if (null == transporter)
                    return null;
            }
            // Reached for job types not listed above, or when both the proxy and the source
            // transporter are null.
            if (null == transporter) {
                return super.getTargetTransporter();
            }
            targetTransporter = new Transporter(transporter);
        }

        return targetTransporter;
    }

    public VmwareTransporterHostInfo getTargetVmwareTransporter() throws ActionException {
        // Applies the same check as getSourceVmwareTransporter to the target side. It throws
        // INTERNAL_ERROR when the info is missing or not VMware-specific.
        final TransporterHostInfo transporter = getTargetTransporter().getInfo();
        if (null == transporter || !(transporter instanceof VmwareTransporterHostInfo)) {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
        return (VmwareTransporterHostInfo) transporter;
    }

    @Override
    public Transporter getSourceDirectConnectTransporter() throws ActionException {
        // Only the two replication job types carry a source relay or proxy. For other jobs the
        // cache stays null and every call defers to the base implementation.
        if (sourceDirectConnectTransporter == null) {
            TransporterHostInfo transporter = null;

            if (job instanceof VmReplicationJob) {
                transporter = ((VmReplicationJob) job).getSourceRelayTransporter();
            } else if (job instanceof BackupReplicationJob) {
                transporter = ((BackupReplicationJob) job).getSourceProxyTransporter();
            }

            if (transporter != null) {
                sourceDirectConnectTransporter = new Transporter(transporter);
            }
        }

        return sourceDirectConnectTransporter == null
                ? super.getSourceDirectConnectTransporter()
                : sourceDirectConnectTransporter;
    }

    @Override
    public Transporter getTargetDirectConnectTransporter() throws ActionException {
        if (null == targetDirectConnectTransporter) {
            // Target host info is gathered from any of five job types. It is used only for its
            // proxy host info below.
            TargetHostInfo targetHostInfo = null;
            if (job instanceof VmReplicationJob) {
                targetHostInfo = ((VmReplicationJob) job).getTargetHostInfo();
            } else if (job instanceof BackupReplicationJob) {
                targetHostInfo = ((BackupReplicationJob) job).getTargetHostInfo();
            } else if (job instanceof VmBootJob) {
                targetHostInfo = ((VmBootJob) job).getTargetHostInfo();
            } else if (job instanceof BackupRecoveryJob) {
                targetHostInfo = ((BackupRecoveryJob) job).getTargetHostInfo();
            } else if (job instanceof TapeBackupRecoveryJob) {
                targetHostInfo = ((TapeBackupRecoveryJob) job).getTargetHostInfo();
            }

            // the target host proxy takes precedence over the relay/proxy transporter of the job
            final TransporterHostInfo targetHostProxy = null == targetHostInfo ? null : targetHostInfo.getProxyHostInfo();
            TransporterHostInfo transporter = targetHostProxy;
            // Relay or proxy fallbacks exist only for the two replication job types; recovery and
            // flash boot jobs rely on the target host proxy alone. Example: a VM replication job
            // whose target host has no proxy uses its target relay transporter.
            if (transporter == null && job instanceof VmReplicationJob) {
                transporter = ((VmReplicationJob) job).getTargetRelayTransporter();
            } else if (transporter == null && job instanceof BackupReplicationJob) {
                transporter = ((BackupReplicationJob) job).getTargetProxyTransporter();
            }

            // Without any transporter nothing is cached, and the base result is returned on each
            // call.
            if (null == transporter) {
                return super.getTargetDirectConnectTransporter();
            }
            targetDirectConnectTransporter = new Transporter(transporter);
        }

        return targetDirectConnectTransporter;
    }

    /**
     * When the source side listens passively, the peer that connects to it is the target side. So
     * both the target transporter and the target direct connect transporter are tested, and either
     * one qualifying is enough. These calls may build and cache transporters as a side effect, and
     * they pass on any ActionException.
     */
    public boolean isUsePublicIpForSourcePassive() throws ActionException {
        return shouldUsePublicIpForPassive(getTargetTransporter())
                || shouldUsePublicIpForPassive(getTargetDirectConnectTransporter());
    }

    /**
     * Mirror of isUsePublicIpForSourcePassive: a passive target is reached from the source side,
     * so the source transporter and the source direct connect transporter are tested.
     */
    public boolean isUsePublicIpForTargetPassive() throws ActionException {
        return shouldUsePublicIpForPassive(getSourceTransporter())
                || shouldUsePublicIpForPassive(getSourceDirectConnectTransporter());
    }

    /**
     * A null transporter, or one without info, never requires the public IP. Otherwise any of the
     * three conditions is enough, checked left to right and stopping at the first true one.
     */
    private boolean shouldUsePublicIpForPassive(final Transporter oppositeTransporter) {
        return oppositeTransporter != null
                && oppositeTransporter.getInfo() != null
                && (isActiveDirectConnectOrUsesActiveProxy(oppositeTransporter)
                    || PublicIpUtils.isPublicIp(oppositeTransporter.getHost()) // Direct connect
                    || hasConfiguredPublicIp(oppositeTransporter)); // endpoint with the public IP is behind NAT and uses proxy
    }

    /**
     * True when the transporter itself connects actively, or when it has proxy info whose direct
     * connection is active. A transporter without proxy info depends only on its own flag.
     */
    private boolean isActiveDirectConnectOrUsesActiveProxy(final Transporter transporter) {
        return transporter.getInfo().isActiveDirectConnect()
            || (transporter.getInfo().getTransporterHostProxyInfo() != null
                    && transporter.getInfo().getTransporterHostProxyInfo().isActiveDirectConnect());
    }

    /**
     * A whitespace-only value counts as not configured: "  " trims to empty and gives false.
     */
    private boolean hasConfiguredPublicIp(final Transporter transporter) {
        final String publicIp = transporter.getInfo().getPublicIP();
        return publicIp != null && !publicIp.trim().isEmpty();
    }

    @Override
    public PluginBackupRepository getSourceRepository() throws ActionException {
        // Backup recovery and flash boot read their repository directly. Tape recovery casts its
        // generic source data storage to the repository type.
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
        // Only backup jobs name a target repository here. Every other job type asks the base
        // class.
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getTargetBackupRepository();
        }
        return super.getTargetRepository();
    }

    @Override
    public boolean isTargetRepository() {
        // For backup jobs the answer depends on whether a target repository is set, not on the
        // base default. A backup job with none returns false.
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getTargetBackupRepository() != null;
        }
        return super.isTargetRepository();
    }

    @Override
    public String getSourceBackup() throws ActionException {
        // Recovery jobs return the identifier of their source backup object. Flash boot keeps the
        // backup reference as a plain string and returns it unchanged.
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

    @Override
    public String getSourceSavepoint() throws ActionException {
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getSourceSavepointIdentifier();
        }

        // Tape recovery combines the savepoint identifier with the job's internal source
        // identifier through buildExtendedSavepoint. The result therefore differs from the bare
        // savepoint identifier the other job types return.
        if (job instanceof TapeBackupRecoveryJob) {
            TapeBackupRecoveryJob tapeBackupRecoveryJob = ((TapeBackupRecoveryJob) job);
            return StringUtils.buildExtendedSavepoint(
                    tapeBackupRecoveryJob.getSourceSavepointIdentifier(),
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

    @Override
    public String getTargetBackup() throws ActionException {
        if (job instanceof VmBackupJob) {
            // A backup job without a target backup object gives null instead of deferring to the
            // base implementation.
            return null == ((VmBackupJob) job).getTargetBackupObject() ? null : ((VmBackupJob) job).getTargetBackupObject().getIdentifier();
        }
        return super.getTargetBackup();
    }

    @Override
    public int getDisksToProcess() throws ActionException {
        // The disk count comes from whichever of the five job types matches first. Other types use
        // the base count.
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).getDisksToProcess();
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

    public TRANSPORT_MODE getTransporterMode() throws ActionException {
        // SupportsTransportMode is checked first, so any job implementing it answers through that
        // interface. The two recovery branches cover recovery jobs that expose getTransportMode
        // without that interface. Any other job type is an internal error.
        if (job instanceof SupportsTransportMode) {
            return ((SupportsTransportMode) job).getTransportMode();
        }
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getTransportMode();
        }
        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getTransportMode();
        }

        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    public boolean shouldTestSan() {
        // AUTO and SAN both request the SAN test. Every other mode, and every job without
        // SupportsTransportMode, returns false.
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

    public boolean utilizeSourceHotAdd() {
        // Source hot-add needs AUTO or HOT_ADD mode and a VMware transporter with a VM id and host
        // info. That host info must name the same host as the job's source host info. Example:
        // transporter host A with source host A gives true; transporter host B gives false.
        if (job instanceof VmSaveJob) {
            final TransporterHostInfo transporter = ((VmSaveJob<?>) job).getSourceTransporter();

            switch (((SupportsTransportMode) job).getTransportMode()) {
                case AUTO:
                case HOT_ADD:
                    return transporter instanceof VmwareTransporterHostInfo
                            && ((VmwareTransporterHostInfo) transporter).getVmMorId() != null
                            && ((VmwareTransporterHostInfo) transporter).getHostInfo() != null
                            && ((VmwareTransporterHostInfo) transporter).getHostInfo().getHost().equals(((VmwareHypervisorHostInfo) ((VmSaveJob<?>) job).getSourceHostInfo()).getHost());

                default:
                    return false;
            }
        }
        return false;
    }

    public boolean utilizeTargetHotAdd() {
        TransporterHostInfo transporter = null;
        // Any ActionException while resolving the target transporter means no hot-add. A null
        // transporter, which flash boot can return, fails the instanceof test below.
        try {
            final Transporter resolved = getTargetTransporter();
            transporter = null == resolved ? null : resolved.getInfo();
        } catch (ActionException ex) {
            return false;
        }

        if (job instanceof VmReplicationJob) {
            // VM replication also accepts SAN mode for target hot-add, while the two recovery job
            // types below accept only AUTO and HOT_ADD.
            switch (((VmReplicationJob) job).getTransportMode()) {
                case AUTO:
                case SAN:
                case HOT_ADD:
                    // The transporter must carry a VM id and host info, and its host must equal
                    // the replication target host; the recovery branches repeat the same test
                    // against their own target host.
                    return transporter instanceof VmwareTransporterHostInfo
                            && ((VmwareTransporterHostInfo) transporter).getVmMorId() != null
                            && ((VmwareTransporterHostInfo) transporter).getHostInfo() != null
                            && ((VmwareTransporterHostInfo) transporter).getHostInfo().getHost().equals(((VmReplicationJob) job).getTargetHostInfo().getHost());

                default:
                    return false;
            }
        } else if (job instanceof BackupRecoveryJob) {
            switch (((BackupRecoveryJob) job).getTransportMode()) {
                case AUTO:
                case HOT_ADD:
                    return transporter instanceof VmwareTransporterHostInfo
                            && ((VmwareTransporterHostInfo) transporter).getVmMorId() != null
                            && ((VmwareTransporterHostInfo) transporter).getHostInfo() != null
                            && ((VmwareTransporterHostInfo) transporter).getHostInfo().getHost().equals(((BackupRecoveryJob) job).getTargetHostInfo().getHost());

                default:
                    return false;
            }
        } else if (job instanceof TapeBackupRecoveryJob) {
            switch (((TapeBackupRecoveryJob) job).getTransportMode()) {
                case AUTO:
                case HOT_ADD:
                    return transporter instanceof VmwareTransporterHostInfo
                            && ((VmwareTransporterHostInfo) transporter).getVmMorId() != null
                            && ((VmwareTransporterHostInfo) transporter).getHostInfo() != null
                            && ((VmwareTransporterHostInfo) transporter).getHostInfo().getHost().equals(((TapeBackupRecoveryJob) job).getTargetHostInfo().getHost());

                default:
                    return false;
            }
        }
        // Save jobs, replication from backup and flash boot never use target hot-add here.
        return false;
    }

    public BackupRecoveryMappingInfo getRecoveryMapping() throws ActionException {
        synchronized (this) {
            // Built once under the ticket monitor. Later calls return the same object even if the
            // job's own mapping changes afterwards.
            if (null == this.patchedRecoveryMapping) {
                BackupRecoveryMappingInfo initialMapping = null;
                if (job instanceof BackupRecoveryJob) {
                    initialMapping = ((BackupRecoveryJob) job).getMappingInfo();
                } else if (job instanceof TapeBackupRecoveryJob) {
                    initialMapping = ((TapeBackupRecoveryJob) job).getMappingInfo();
                } else if (job instanceof BackupReplicationJob) {
                    initialMapping = ((BackupReplicationJob) job).getMappingInfo();
                } else if (job instanceof VmBootJob) {
                    initialMapping = ((VmBootJob) job).getMappingInfo();
                }

                // A job type without a mapping, or a null mapping, is an internal error and
                // nothing is cached, so the next call tries again.
                if (null == initialMapping) {
                    throw new ActionException(FailureReason.INTERNAL_ERROR);
                }

                // Only the virtual disk labels are rewritten: each key goes through
                // normalizeDiskLabel and its value is kept. If two labels normalize to the same
                // key, the later put replaces the earlier entry, so the map can shrink. An empty
                // disk mapping gives an empty map.
                final HashMap<String, String> disksMapping = new HashMap<String, String>(initialMapping.getVdiskMapping().size());
                for (String label : initialMapping.getVdiskMapping().keySet()) {
                    disksMapping.put(com.ralvidex.nbr.controller.vmware.utils.StringUtils.normalizeDiskLabel(label), initialMapping.getVdiskMapping().get(label));
                }

                // Datastore UUID, VM folder and NIC mapping are copied unchanged into the patched
                // mapping.
                this.patchedRecoveryMapping = new BackupRecoveryMappingInfo(
                        initialMapping.getDatastoreUuid(),
                        initialMapping.getVmFolder(),
                        disksMapping,
                        initialMapping.getVnicMapping());
            }
            return this.patchedRecoveryMapping;
        }
    }

    /**
     * @return true if the job is a backup job running a full backup
     *            in synthetic mode
     */
    @Override
    public boolean isFullWithBackupMerge() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).isFullBackup()
                    && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(((VmBackupJob) job).getFullBackupMode());
        }

        return super.isFullWithBackupMerge();
    }

    /**
     * @return true if the job is a backup job running a full backup
     *            in active mode
     */
    @Override
    public boolean isFullWithActiveBackup() {
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).isFullBackup()
                    && JobConstants.FULL_BACKUP_MODE.ACTIVE.equals(((VmBackupJob) job).getFullBackupMode());
        }

        return super.isFullWithActiveBackup();
    }

    @Override
    public boolean isFullBackup() {
        // Backup jobs report their own full-backup flag. The two full-mode checks above build on
        // this flag plus the full backup mode.
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).isFullBackup();
        }

        return super.isFullBackup();
    }

    @Override
    public boolean shouldSkipSwap() {
        // Save jobs supply this and the next two disk-reading options from their own settings.
        // Other job types inherit the base defaults.
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).isSkipSwap();
        }

        return super.shouldSkipSwap();
    }

    @Override
    public boolean shouldSkipUnusedBlocks() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).isSkipUnusedBlocks();
        }

        return super.shouldSkipUnusedBlocks();
    }

    @Override
    public boolean shouldCheckSkipUnusedBlocks() {
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).isCheckSkipUnusedBlocks();
        }

        return super.shouldCheckSkipUnusedBlocks();
    }

    @Override
    public boolean isProfilingEnabled() {
        // Checked in the order shown, so a job matching more than one type takes the first match.
        if (job instanceof VmSaveJob) {
            return ((VmSaveJob<?>) job).isProfilingEnabled();
        }

        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob) job).isProfilingEnabled();
        }

        if (job instanceof BackupReplicationJob) {
            return ((BackupReplicationJob) job).isProfilingEnabled();
        }

        if (job instanceof VmReplicationJob) {
            return ((VmReplicationJob) job).isProfilingEnabled();
        }

        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).isProfilingEnabled();
        }

        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).isProfilingEnabled();
        }

        return super.isProfilingEnabled();
    }

    public boolean shouldEnableMultipleChannelsProcessing() {
        // Multi-channel processing applies only to the two recovery job types. All other jobs
        // return false rather than a base default.
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).isEnabledMultipleChannelsProcessing();
        }

        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).isEnabledMultipleChannelsProcessing();
        }

        return false;
    }

    /**
     * Returns null for every other job type, so unboxing the result needs a null check.
     */
    public Integer getChannelsPerDisk() {
        if (job instanceof BackupRecoveryJob) {
            return ((BackupRecoveryJob) job).getChannelsPerDisk();
        }

        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getChannelsPerDisk();
        }

        return null;
    }

    @Override
    public long getSourceBandwidthLimit() {
        // When reading is not throttled the limit is 0, the same value a job limit of -1 maps to.
        // Job limits are in bits and become bytes by integer division: 80000000 gives 10000000,
        // and 12 gives 1. A job type without a limit, or a null limit, defers to the base class.
        if (!throttleDataReading) {
            return 0L;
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
            return super.getSourceBandwidthLimit();
        } else {
            return -1L == limit ? 0L : limit / 8L; //value in bits -> bytes
        }
    }

    @Override
    public long getTargetBandwidthLimit() {
        // Uses the same conversion as getSourceBandwidthLimit, gated by the inherited
        // throttleDataWriting flag. The one job limit serves reading, writing and proxy transfer
        // alike.
        if (!throttleDataWriting) {
            return 0L;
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
        } else {
            return -1L == limit ? 0L : limit / 8L; //value in bits -> bytes
        }
    }

    @Override
    public long getProxyBandwidthLimit() {
        // Again the same conversion, gated by throttleDataTransfer. Example: a job limit of -1
        // with throttling on gives 0.
        if (!throttleDataTransfer) {
            return 0L;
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
        } else {
            return -1L == limit ? 0L : limit / 8L; //value in bits -> bytes
        }
    }

    public boolean shouldSkipVmwareToolsOutdatedChecking() {
        // Only backup and VM replication jobs can skip the outdated VMware Tools check. Every
        // other job keeps the check.
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).isSkipVmwareToolsOutdatedChecking();
        }

        if (job instanceof VmReplicationJob) {
            return ((VmReplicationJob) job).isSkipVmwareToolsOutdatedChecking();
        }

        return false;
    }

    @Override
    public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException {
        if (job instanceof VmBackupJob) {
            // For backup jobs returns the target backup repository as generic data storage, the
            // same object getTargetRepository returns.
            return ((VmBackupJob) job).getTargetBackupRepository();
        }

        return super.getTargetBackupDataStorage();
    }

    @Override
    public PluginBackupDataStorage getSourceBackupDataStorage() throws ActionException {
        // Unlike getSourceRepository, backup recovery jobs are not handled here and defer to the
        // base class. Tape recovery returns its storage without a cast.
        if (job instanceof TapeBackupRecoveryJob) {
            return ((TapeBackupRecoveryJob) job).getSourceBackupDataStorage();
        }

        if (job instanceof VmBootJob) {
            return ((VmBootJob) job).getSourceBackupRepository();
        }

        return super.getSourceBackupDataStorage();
    }

    @Override
    public byte[] getSourceVmMetadata() {
        // Only backup jobs carry source VM metadata bytes. Other job types get the base result.
        if (job instanceof VmBackupJob) {
            return ((VmBackupJob) job).getSourceVmMetadata();
        }

        return super.getSourceVmMetadata();
    }

    public boolean isVmBackupJob() {
        return job instanceof VmBackupJob;
    }

    /**
     * Job types without a timestamp format throw NOT_SUPPORTED. That sets this case apart from the
     * INTERNAL_ERROR the other getters throw.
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
        // Every tape recovery job reads from tape. Other job types ask the base class.
        if (job instanceof TapeBackupRecoveryJob) {
            return true;
        }
        return super.isSourceTapeRepository();
    }

    @Override
    public String getSourceCartridgeUuid() throws ActionException {
        // Both tape location kinds expose a cartridge, whose UUID is returned. Tape storage of any
        // other kind, and non-tape jobs, defer to the base class.
        if (job instanceof TapeBackupRecoveryJob) {
            TapeBackupRecoveryJob tapeBackupRecoveryJob = (TapeBackupRecoveryJob) job;
            PluginBackupDataStorage storage = tapeBackupRecoveryJob.getSourceBackupDataStorage();
            if (storage instanceof PluginTapeLibraryBackupLocation) {
                return ((PluginTapeLibraryBackupLocation) storage).getCartridge().getUuid();
            } else if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
                return ((PluginTapeStandaloneDriveBackupLocation) storage).getCartridge().getUuid();
            }
        }
        return super.getSourceCartridgeUuid();
    }

    @Override
    public boolean isSingleRecoveryPoint() {
        // Reads the job through getJob() instead of the field. Every job other than tape recovery
        // gets false, not the base default.
        if (getJob() instanceof TapeBackupRecoveryJob) {
            TapeBackupRecoveryJob backupRecoveryJob = (TapeBackupRecoveryJob) getJob();
            return backupRecoveryJob.isSingleRecoveryPoint();
        }
        return false;
    }

    public RealtimeReplicationHostInfo getIoFilterDaemonHostInfo() throws ActionException {
        // Only VM replication jobs name an IO filter daemon host. Any other job type is an
        // internal error.
        if (job instanceof VmReplicationJob) {
            return ((VmReplicationJob) job).getIoFilterDaemonHostInfo();
        }

        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    /**
     * Created once with the daemon host info, the ticket's stop token and the host detector below.
     * If getIoFilterDaemonHostInfo throws, the field stays null and the next call tries again.
     */
    public RealtimeReplicationService getIoFilterDaemon() throws ActionException {
        synchronized (this) {
            if (null == ioFilterDaemon) {
                ioFilterDaemon = new RealtimeReplicationServiceImpl(
                        this.getIoFilterDaemonHostInfo(),
                        this.getStopToken(),
                        getHostDetector());
            }
            return ioFilterDaemon;
        }
    }

    public RealtimeReplicationHostInfo getJournalServiceHostInfo() throws ActionException {
        // Both VM replication and VM recovery jobs can name a journal service host. Any other job
        // type is an internal error.
        if (job instanceof VmReplicationJob) {
            return ((VmReplicationJob) job).getJournalServiceHostInfo();
        }
        if (job instanceof VmRecoveryJob) {
            return ((VmRecoveryJob) job).getJournalServiceHostInfo();
        }

        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    /**
     * Follows the same lazy pattern as getIoFilterDaemon, but the journal service is given a null
     * host detector.
     */
    public RealtimeReplicationService getJournalService() throws ActionException {
        synchronized (this) {
            if (null == journalService) {
                journalService = new RealtimeReplicationServiceImpl(
                        this.getJournalServiceHostInfo(),
                        this.getStopToken(),
                        null);
            }
            return journalService;
        }
    }

    private RealtimeReplicationService.HostDetector getHostDetector() {
        // The lambda checks the job type each time it runs, not when it is created. For
        // replication jobs it delegates to the job's own detector; otherwise it returns null.
        return () -> {
            if (job instanceof VmReplicationJob) {
                VmReplicationJob vmReplicationJob = (VmReplicationJob) job;
                return vmReplicationJob.getHostDetector().detectNewHost();
            }
            return null;
        };
    }
}
