/*
 * Wraps one StatefulJob and answers what the backup-copy pipeline asks about it: which
 * transporters carry source and target traffic, which storages, backups, savepoints and cartridges
 * are involved, and which bandwidth, compression and encryption settings apply. Most answers come
 * from casting the job to BackupCopyJob; for other jobs many getters throw ActionException with
 * INTERNAL_ERROR, while many boolean checks just return false. Transporters are built lazily on
 * first request and cached in fields, and the direct-connect getters call the plain transporter
 * getters first. Listeners are attached after construction through chained with-setters, and three
 * static volatile flags shared by every instance switch the bandwidth limits off per direction.
 */
package com.ralvidex.nbr.controller.job;

import com.company.product.api.plugin.factory.services.notification.NotificationService.JOB_ROLE;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.JobConstants.NETWORK_ACCELERATION_MODE;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.SectorSizeAware;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.job.model.listeners.JobSessionListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DATA_STORAGE_TYPE;
import com.company.product.api.plugin.features.repository.RepositoryConstants.DEVICE_TYPE;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.TransporterConstants.LOGGING_LEVEL;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelBackupJob;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.Objects;

import static com.ralvidex.nbr.controller.utils.PublicIpUtils.isPublicIp;
import static com.ralvidex.nbr.controller.utils.PublicIpUtils.isSameAddress;

public class JobTicket {
    /**
     * Shared by every JobTicket; when false, getSourceBandwidthLimit returns 0 whatever the job's
     * limit is. It is volatile so a change through the static setter is visible to threads already
     * running other jobs.
     */
    protected static volatile boolean throttleDataReading = true;

    /**
     * Same role as throttleDataReading, but gates getTargetBandwidthLimit.
     */
    protected static volatile boolean throttleDataWriting = true;

    /**
     * Same role as throttleDataReading, but gates getProxyBandwidthLimit.
     */
    protected static volatile boolean throttleDataTransfer = true;

    protected StatefulJob job;

    protected JobProgressListener progress;

    protected JobVolatileObjectListener watchdog;

    protected PluginEventListener event;

    /**
     * Created in the constructor from the stop listener, so it exists even when no other listener
     * is ever attached.
     */
    protected JobStopToken token;

    /**
     * Cache for getTimestamp; stays null, and prints as null in toString, until that getter runs
     * once.
     */
    protected String timestamp;

    /**
     * Built on the first getSourceTransporter call and reused after that.
     */
    protected Transporter sourceTransporter = null;

    /**
     * May end up as the very same object as sourceTransporter when the job names no target
     * transporter.
     */
    protected Transporter targetTransporter = null;

    /**
     * Cached by getSourceDirectConnectTransporter only once a non-null value has been chosen.
     */
    protected Transporter sourceDirectConnectTransporter = null;

    protected Transporter targetDirectConnectTransporter = null;

    /**
     * Tri-state cache: null means not yet computed, and forceFullActiveBackup fills it once from
     * the first ExecutionState it receives.
     */
    private Boolean forceFullActiveBackup = null;

    protected JobSessionListener jobSessionListener;

    protected JobCustomStateListener customStateListener;

    protected JobSavepointMetadataListener jobSavepointMetadataListener;

    /**
     * Per-ticket flag that the ticket only stores and returns; nothing else in this class reads
     * it.
     */
    private boolean bottleneckUnsupportedNotified;

    /**
     * Only the job and the stop token are set here; progress, event, watchdog and the other
     * listeners stay null until a with-setter supplies them.
     */
    public JobTicket(StatefulJob job, JobStopListener stop) {
        this.job = job;
        this.token = new JobStopToken(stop);
    }

    /**
     * Chained setter: stores the listener and returns this, so a ticket can be configured in one
     * expression right after construction.
     */
    public JobTicket withProgressListener(JobProgressListener progress) {
        this.progress = progress;
        return this;
    }

    public JobTicket withEventListener(PluginEventListener event) {
        this.event = event;
        return this;
    }

    public JobTicket withVolatileObjectListener(JobVolatileObjectListener watchdog) {
        this.watchdog = watchdog;
        return this;
    }

    public JobTicket withJobSavepointMetadataListener(JobSavepointMetadataListener jobSavepointMetadataListener) {
        this.jobSavepointMetadataListener = jobSavepointMetadataListener;
        return this;
    }

    public String getUuid() {
        return job.getUuid();
    }

    /**
     * Joins the job uuid and the state's next remote call index with an underscore, e.g. uuid
     * "abc" and index 3 give "abc_3".
     */
    public String getNextRequestUuid(ExecutionState state) {
        return getUuid() + "_" + state.nextRemoteCallIndex();
    }

    /**
     * Read from the job once and then cached, so a later change to the job's start date is not
     * picked up.
     */
    public String getTimestamp() {
        if (null == timestamp) timestamp = job.getFormattedJobStartDate();
        return timestamp;
    }

    public StatefulJob getJob() {
        return job;
    }

    /**
     * Any job that is not a BackupCopyJob is reported as INTERNAL_ERROR rather than returning
     * null.
     */
    public BackupCopyJob getBackupCopyJob() throws ActionException {
        if (job instanceof BackupCopyJob) return (BackupCopyJob)job;
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    public JobProgressListener getProgress() {
        return progress;
    }

    public JobVolatileObjectListener getWatchdog() {
        return watchdog;
    }

    public PluginEventListener getEvent() {
        return event;
    }

    public JobSavepointMetadataListener getJobSavepointMetadataListener() {
        return jobSavepointMetadataListener;
    }

    public JobStopToken getStopToken() {
        return token;
    }

    /**
     * Ignores the state argument and always reports PROPRIETARY at this level; being public and
     * non-final, it can be overridden.
     */
    public DIFF_TRACKING_MODE changesTrackingMode(ExecutionState<?> state) {
        return JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
    }

    /**
     * Non-backup-copy jobs always get NONE, which makes useDataCompression false for them.
     */
    public NETWORK_ACCELERATION_MODE getDataCompression() {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).getNetworkAccelerationMode();
        }
        return NETWORK_ACCELERATION_MODE.NONE;
    }

    /**
     * Any mode other than NONE counts as compression being in use.
     */
    public boolean useDataCompression() {
        return !getDataCompression().equals(NETWORK_ACCELERATION_MODE.NONE);
    }

    /**
     * Only backup copy jobs can ask for their transferred data to be encrypted; this flag is
     * separate from the backup encryption info read by useBackupEncryption.
     */
    public boolean useDataEncryption() {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).isEncryptData();
        }
        return false;
    }
    /**
     * Debug logging is on when either transporter reports DEBUG. Each check swallows any
     * exception, so a source that cannot be built still lets the target be checked, and false
     * results when neither can be read.
     */
    public boolean enableDebugLogging() {
          try {
                if (LOGGING_LEVEL.DEBUG == getSourceTransporter().getLoggingLevel()) return true;
            } catch (Exception e) {}
        try {
            return LOGGING_LEVEL.DEBUG == getTargetTransporter().getLoggingLevel();
        } catch (Exception e) {}
            return false;
    }

    /**
     * Builds the source Transporter from the job's source host info on the first call. When a
     * source proxy exists and is in active direct-connect mode, a TransporterHostProxyInfo holding
     * its fields is attached to the source transporter's info; that proxy info later makes the
     * direct-connect getters treat the source as proxied.
     */
    public Transporter getSourceTransporter() throws ActionException {
        if (null == sourceTransporter) {
            if (job instanceof BackupCopyJob) {
                sourceTransporter = new Transporter(((BackupCopyJob)job).getSourceTransporter());
                final TransporterHostInfo proxy = ((BackupCopyJob)job).getSourceProxyTransporter();
                if (proxy != null && proxy.isActiveDirectConnect()) {
                    sourceTransporter.getInfo().setTransporterHostProxyInfo(new TransporterHostProxyInfo
                            (proxy.getHost(), proxy.getPort(), proxy.getKey(), proxy.getFingerprint(),
                                    proxy.getUuid(), proxy.isActiveDirectConnect(), proxy.getInternalPort(), proxy.isSupportsBottleneckDetection()));
                }
            } else {
                throw new ActionException(FailureReason.INTERNAL_ERROR);
            }
        }
        return sourceTransporter;
    }

    /**
     * Mirrors getSourceTransporter for the target side, with one extra case: when the job names no
     * target transporter, the target falls back to the source transporter.
     */
    public Transporter getTargetTransporter() throws ActionException {
        if (null == targetTransporter) {
            if (job instanceof BackupCopyJob) {
                if (null != ((BackupCopyJob)job).getTargetTransporter()) {
                    targetTransporter = new Transporter(((BackupCopyJob)job).getTargetTransporter());
                    final TransporterHostInfo proxy = ((BackupCopyJob)job).getTargetProxyTransporter();
                    if (proxy != null && proxy.isActiveDirectConnect()) {
                        targetTransporter.getInfo().setTransporterHostProxyInfo(new TransporterHostProxyInfo
                                (proxy.getHost(), proxy.getPort(), proxy.getKey(), proxy.getFingerprint(),
                                        proxy.getUuid(), proxy.isActiveDirectConnect(),
                                        proxy.getInternalPort(), proxy.isSupportsBottleneckDetection()));
                    }
                } else {
                    // Both fields then refer to one object, so isSingleTransporter sees equal host
                    // and port, and proxy info set on the source applies to the target too.
                    targetTransporter = getSourceTransporter();
                }
            } else {
                throw new ActionException(FailureReason.INTERNAL_ERROR);
            }
        }
        return targetTransporter;
    }

    /**
     * Returns null unless the source transporter is itself a proxy or carries proxy info. In that
     * case the job's source proxy host info gets its own Transporter; without that info, the
     * source transporter doubles as its own direct-connect transporter. Only a non-null choice is
     * cached, so a null answer is worked out again on every call.
     */
    public Transporter getSourceDirectConnectTransporter() throws ActionException {
        final Transporter sourceTransporter = getSourceTransporter();
        if (sourceDirectConnectTransporter == null && sourceTransporter != null &&
                (sourceTransporter.getInfo().isProxyTransporter() || sourceTransporter.getInfo().getTransporterHostProxyInfo() != null)) {
            TransporterHostInfo transporterHostInfo = null;
            if (job instanceof BackupCopyJob) {
                transporterHostInfo = ((BackupCopyJob) job).getSourceProxyTransporter();
            }
            if (transporterHostInfo != null) {
                sourceDirectConnectTransporter = new Transporter(transporterHostInfo);
            } else {
                sourceDirectConnectTransporter = sourceTransporter;
            }
        }
        return sourceDirectConnectTransporter;
    }

    /**
     * Target-side counterpart of getSourceDirectConnectTransporter, with the same null and caching
     * behaviour.
     */
    public Transporter getTargetDirectConnectTransporter() throws ActionException {
        final Transporter targetTransporter = getTargetTransporter();
        if (targetDirectConnectTransporter == null && targetTransporter != null &&
                (targetTransporter.getInfo().isProxyTransporter() || targetTransporter.getInfo().getTransporterHostProxyInfo() != null)) {
            TransporterHostInfo transporterHostInfo = null;
            if (job instanceof BackupCopyJob) {
                transporterHostInfo = ((BackupCopyJob) job).getTargetProxyTransporter();
            }
            if (transporterHostInfo != null) {
                targetDirectConnectTransporter = new Transporter(transporterHostInfo);
            } else {
                targetDirectConnectTransporter = targetTransporter;
            }
        }
        return targetDirectConnectTransporter;
    }

    /**
     * An ActionException from either lookup is swallowed and gives false. Because ||
     * short-circuits, the target is only consulted when the source has no direct-connect
     * transporter, and an exception on the source side skips the target check altogether.
     */
    public boolean hasDirectConnectTransporter() throws ActionException {
        boolean checkResult = false;
        try {
            checkResult = (getSourceDirectConnectTransporter() != null)
                    || (getTargetDirectConnectTransporter() != null);
        } catch (ActionException e) {
            // can ignore
        }
        return checkResult;
    }

    public boolean hasSourceDirectConnectTransporter() throws ActionException{
        return getSourceDirectConnectTransporter() != null;
    }

    public boolean hasTargetDirectConnectTransporter() throws ActionException{
        return getTargetDirectConnectTransporter() != null;
    }

    /**
     * True only when source and target reach the transfer through the same proxy endpoint. For
     * each side that endpoint is the transporter's own host and port when it is itself a proxy,
     * otherwise the proxy host and port stored in its proxy info. Example: a source whose proxy
     * info names host h port 9000, and a target that is itself a proxy at h:9000, give true; a
     * side with neither leaves nulls and gives false.
     */
    public boolean isSameDirectConnect() {
        String sourceHost = null;
        String targetHost = null;
        Integer sourcePort = null;
        Integer targetPort = null;

        try {
            // With one shared transporter, or a side lacking a direct-connect transporter, there
            // is no pair of endpoints to compare.
            if (isSingleTransporter() || !hasSourceDirectConnectTransporter() || !hasTargetDirectConnectTransporter())
                return false;

            final TransporterHostInfo sourceTransporter = getSourceDirectConnectTransporter().getInfo();
            final TransporterHostInfo targetTransporter = getTargetDirectConnectTransporter().getInfo();

            if (sourceTransporter.isProxyTransporter()) {
                sourceHost = sourceTransporter.getHost();
                sourcePort = sourceTransporter.getPort();
            } else if (sourceTransporter.isProxyTransporter() == false &&
                    sourceTransporter.getTransporterHostProxyInfo() != null) {
                sourceHost = sourceTransporter.getTransporterHostProxyInfo().getProxyHost();
                sourcePort = sourceTransporter.getTransporterHostProxyInfo().getProxyPort();
            }
            if (targetTransporter.isProxyTransporter()) {
                targetHost = targetTransporter.getHost();
                targetPort = targetTransporter.getPort();
            } else if (targetTransporter.isProxyTransporter() == false &&
                    targetTransporter.getTransporterHostProxyInfo() != null) {
                targetHost = targetTransporter.getTransporterHostProxyInfo().getProxyHost();
                targetPort = targetTransporter.getTransporterHostProxyInfo().getProxyPort();
            }

            // A side that is neither a proxy nor carries proxy info has no endpoint and cannot
            // match.
            if (sourceHost == null || targetHost == null || sourcePort == null || targetPort == null) {
                return false;
            }
            return sourceHost.equals(targetHost) && sourcePort.equals(targetPort);

        } catch (ActionException e) {
            return false;
        }
    }

    /**
     * True when either side is missing or both sides use the same host and port. For a
     * non-backup-copy job the transporter getters throw, so this method throws as well.
     */
    public boolean isSingleTransporter() throws ActionException {
        if (getTargetTransporter() == null || getSourceTransporter() == null)
            return true;
        // Ports are converted to Integer values so equals compares the numbers, e.g. 9000 and 9000
        // match.
        final Integer targetPort = getTargetTransporter().getPort().intValue();
        final Integer sourcePort = getSourceTransporter().getPort().intValue();
        return getTargetTransporter().getHost().equals(getSourceTransporter().getHost())
                && targetPort.equals(sourcePort);
    }


    /**
     * Only storage that is a PluginBackupRepository is returned; tape locations and other storage
     * kinds throw INTERNAL_ERROR, as a non-backup-copy job does.
     */
    public PluginBackupRepository getSourceRepository() throws ActionException {
        if (job instanceof BackupCopyJob) {
            final PluginBackupDataStorage storage = ((BackupCopyJob)job).getSourceBackupDataStorage();
            if (storage instanceof PluginBackupRepository) {
                return (PluginBackupRepository)storage;
            }
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    /**
     * Unlike getSourceRepository, hands back whatever storage the job reports, with no type check.
     */
    public PluginBackupDataStorage getSourceBackupDataStorage() throws ActionException {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).getSourceBackupDataStorage();
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    public PluginBackupRepository getTargetRepository() throws ActionException {
        if (job instanceof BackupCopyJob) {
            final PluginBackupDataStorage storage = ((BackupCopyJob)job).getTargetBackupDataStorage();
            if (storage instanceof PluginBackupRepository) {
                return (PluginBackupRepository)storage;
            }
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).getTargetBackupDataStorage();
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    /**
     * Any throwable, including INTERNAL_ERROR for a source that is not a repository, is read as
     * not a SaaS repository.
     */
    public boolean isSaasSourceRepository() {
        try {
            return DATA_STORAGE_TYPE.SAAS_REPOSITORY.equals(getSourceRepository().getDataStorageType());
        } catch (Throwable ex) { /* ignore */ }
        return false;
    }

    public boolean isSaasTargetRepository() {
        try {
            return DATA_STORAGE_TYPE.SAAS_REPOSITORY.equals(getTargetRepository().getDataStorageType());
        } catch (Throwable ex) { /* ignore */ }
        return false;
    }

    /**
     * The storage type checked here is INCREMENTAL_WITH_FULL_BACKUPS; any failure to read the
     * target repository gives false.
     */
    public boolean isStreamTargetRepository() {
        try {
            return DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(getTargetRepository().getDataStorageType());
        } catch (Throwable ex) { /* ignore */ }
        return false;
    }

    public boolean isForeverIncrementalTargetRepository() {
        try {
            return DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.equals(getTargetRepository().getDataStorageType());
        } catch (Throwable ex) { /* ignore */ }
        return false;
    }

    /**
     * Tape is decided by the storage's type alone, so no exception can arise; non-backup-copy jobs
     * give false.
     */
    public boolean isSourceTapeRepository() {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).getSourceBackupDataStorage() instanceof PluginTapeBackupLocation;
        }
        return false;
    }

    public boolean isTargetTapeRepository() {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).getTargetBackupDataStorage() instanceof PluginTapeBackupLocation;
        }
        return false;
    }

    /**
     * Tape targets give false, and so does any repository whose storage type is not
     * INCREMENTAL_WITH_FULL_BACKUPS. Among those that pass, the listed object-storage repository
     * types give true and a deduplication appliance gives true only for the one device type
     * checked. If anything throws, e.g. the target is not a repository or the job is not a backup
     * copy, the result is true.
     */
    public boolean isSkipTransitTargetRepository() {
        try {
            if (isTargetTapeRepository()) return false;
            final PluginBackupRepository repository = getTargetRepository();
            if (!DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(repository.getDataStorageType())) return false;
            switch (repository.getType()) {
                case DEDUPLICATION_APPLIANCE:
                    // For deduplication appliances the device type alone decides the answer.
                    return DEVICE_TYPE.HPE == repository.getDeviceType();
                case AMAZON_S3:
                case WASABI:
                case BACKBLAZE:
                case S3_COMPATIBLE:
                case QUOBJECT:
                case AZURE_BLOB:
                    return true;
                default:
                    break;
            }
            return false;
        } catch (Throwable ex) { /* ignore */ }
        return true;
    }

    /**
     * Tape locations and other non-repository storage give false here even when the job is a
     * backup copy.
     */
    public boolean isTargetRepository() {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).getTargetBackupDataStorage() instanceof PluginBackupRepository;
        }
        return false;
    }

    public String getSourceBackup() throws ActionException {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).getSourceBackupObject().getIdentifier();
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    /**
     * When the job carries an internal source identifier, the savepoint id is combined with it
     * through StringUtils.buildExtendedSavepoint; otherwise the plain savepoint identifier is
     * returned as is.
     */
    public String getSourceSavepoint() throws ActionException {
        if (job instanceof BackupCopyJob) {
            final BackupCopyJob bcj = (BackupCopyJob)job;
            if (null != bcj.getInternalSourceIdentifier()) {
                return StringUtils.buildExtendedSavepoint(bcj.getSourceSavepointIdentifier(), bcj.getInternalSourceIdentifier());
            }
            return bcj.getSourceSavepointIdentifier();
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    /**
     * Returns null when the job has no target backup object yet, whereas getSourceBackup reads the
     * source object's identifier directly.
     */
    public String getTargetBackup() throws ActionException {
        if (job instanceof BackupCopyJob) {
            if (null == ((BackupCopyJob)job).getTargetBackupObject()) return null;
            return ((BackupCopyJob)job).getTargetBackupObject().getIdentifier();
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    /**
     * Returns null rather than throwing for other job types, unlike the other savepoint and backup
     * getters.
     */
    public String getTargetPreviousSavepoint() {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).getPreviousTargetSavepointIdentifier();
        }
        return null;
    }

    /**
     * Only tape-library and standalone-drive locations hold a cartridge; any other storage,
     * including disk repositories, throws INTERNAL_ERROR.
     */
    public String getSourceCartridgeUuid() throws ActionException {
        if (job instanceof BackupCopyJob) {
            final PluginBackupDataStorage storage = ((BackupCopyJob)job).getSourceBackupDataStorage();
            if (storage instanceof PluginTapeLibraryBackupLocation) {
                return ((PluginTapeLibraryBackupLocation)storage).getCartridge().getUuid();
            }
            if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
                return ((PluginTapeStandaloneDriveBackupLocation)storage).getCartridge().getUuid();
            }
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    public String getTargetCartridgeUuid() throws ActionException {
        if (job instanceof BackupCopyJob) {
            final PluginBackupDataStorage storage = ((BackupCopyJob)job).getTargetBackupDataStorage();
            if (storage instanceof PluginTapeLibraryBackupLocation) {
                return ((PluginTapeLibraryBackupLocation)storage).getCartridge().getUuid();
            }
            if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
                return ((PluginTapeStandaloneDriveBackupLocation)storage).getCartridge().getUuid();
            }
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    public int getDisksToProcess() throws ActionException {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).getDisksToProcess();
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    /**
     * A full backup in SYNTHETIC mode; isFullWithActiveBackup is the ACTIVE counterpart, and a
     * full backup with any other mode satisfies neither.
     */
    public boolean isFullWithBackupMerge() {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).isFullBackup()
                    && JobConstants.FULL_BACKUP_MODE.SYNTHETIC.equals(((BackupCopyJob)job).getFullBackupMode());
        }
        return false;
    }

    public boolean isFullWithActiveBackup() {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).isFullBackup()
                    && JobConstants.FULL_BACKUP_MODE.ACTIVE.equals(((BackupCopyJob)job).getFullBackupMode());
        }
        return false;
    }

    public boolean isFullBackup() {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).isFullBackup();
        }
        return false;
    }

    /**
     * True only when the target is a stream or forever-incremental repository and the state
     * reports a changed block size. The answer is fixed on the first call, so later calls ignore
     * their state argument and a block-size change seen afterwards does not alter it.
     */
    public boolean forceFullActiveBackup(ExecutionState<?> state) {
        if (forceFullActiveBackup == null)
            forceFullActiveBackup = (isStreamTargetRepository() || isForeverIncrementalTargetRepository()) && state.isBlockSizeChanged();
        return forceFullActiveBackup;
    }

    /**
     * Base defaults that turn swap and unused-block skipping off; being public and non-final, they
     * can be overridden.
     */
    public boolean shouldSkipSwap() {
        return false;
    }
    public boolean shouldSkipUnusedBlocks() {
        return false;
    }

    public boolean shouldCheckSkipUnusedBlocks() {
        return false;
    }

    public boolean isProfilingEnabled() {
        if (job instanceof SupportsProfiling) {
            return ((SupportsProfiling) job).isProfilingEnabled();
        } else {
            return false;
        }
    }

    public boolean isBottleneckUnsupportedNotified() {
        return bottleneckUnsupportedNotified;
    }

    public void setBottleneckUnsupportedNotified(boolean bottleneckUnsupportedNotified) {
        this.bottleneckUnsupportedNotified = bottleneckUnsupportedNotified;
    }

    /**
     * Multi-channel processing is off by default, and getChannelsPerDisk returns null to match.
     */
    public boolean shouldEnableMultipleChannelsProcessing() {
        return false;
    }

    public Integer getChannelsPerDisk() {
        return null;
    }

    /**
     * Uses the job's bandwidth limit divided by 8 with integer division, e.g. 80000 gives 10000
     * and 12 gives 1. A null limit, -1, a non-backup-copy job, or throttleDataReading being false
     * all give 0.
     */
    public long getSourceBandwidthLimit() {
        if (!throttleDataReading) return 0;
        Long limit = null;
        if (job instanceof BackupCopyJob) {
            limit = ((BackupCopyJob)job).getBandwidthLimit();
        }
        return (null != limit && -1 != limit) ? (limit / 8L) : 0;
    }

    /**
     * Same computation as getSourceBandwidthLimit from the same job limit, gated by
     * throttleDataWriting instead.
     */
    public long getTargetBandwidthLimit() {
        if (!throttleDataWriting) return 0;
        Long limit = null;
        if (job instanceof BackupCopyJob) {
            limit = ((BackupCopyJob)job).getBandwidthLimit();
        }
        return (null != limit && -1 != limit) ? (limit / 8L) : 0;
    }

    /**
     * Same computation again, gated by throttleDataTransfer.
     */
    public long getProxyBandwidthLimit() {
        if (!throttleDataTransfer) return 0;
        Long limit = null;
        if (job instanceof BackupCopyJob) {
            limit = ((BackupCopyJob)job).getBandwidthLimit();
        }
        return (null != limit && -1 != limit) ? (limit / 8L) : 0;
    }

    /**
     * Raw metadata bytes from the job; null for any job that is not a backup copy.
     */
    public byte[] getSourceVmMetadata() {
        if (job instanceof BackupCopyJob) {
            return ((BackupCopyJob)job).getSourceSavepointMetadata();
        }
        return null;
    }

    /**
     * Chooses which side, source or target, a failure should be attributed to. A missing hint or
     * missing reason keeps the default. For a TRANSPORTER_CONNECTION failure carrying a RoleHint,
     * a default with the source role returns the exception's hint as is; otherwise the hint's role
     * is flipped. Other hints are matched by text against the source host, then the target host,
     * and no match keeps the default.
     */
    public RoleHint detectTransporterRoleHint(RoleHint defaultValue, ActionException exception) {
        final ActionException.FailureReason failureReason = exception.getReason();
        final Object hint = exception.getHint() != null ? exception.getHint() : null;
        // check if have extra hint or action exception has internal failure, if not then return default hint
        if (hint == null || failureReason == null) return defaultValue;
        final boolean isTransporterConnection = failureReason.equals(ActionException.FailureReason.TRANSPORTER_CONNECTION);
        // check if have the expected failure
        if (isTransporterConnection && hint instanceof RoleHint) {
            // Example: with a target default, a source hint returns target and a target hint
            // returns source.
            final RoleHint roleHint = (RoleHint) hint;
            if (JOB_ROLE.SOURCE.equals(defaultValue.getRole())) return roleHint;
            if (RoleHint.source().getRole().equals(roleHint.getRole())) return RoleHint.target();
            return RoleHint.source();
        }
        // Reached for any hint that is not a RoleHint, or a RoleHint on a failure other than
        // TRANSPORTER_CONNECTION; its toString text is compared with transporter hosts.
        final String exceptionHint = hint.toString();
        // check if we are the source host, if so, then return
        try {
            // A failing source lookup is ignored so the target host can still be checked.
            final Transporter transporter = getSourceTransporter();
            if (transporter != null && exceptionHint.equals(transporter.getHost())) {
                return RoleHint.source();
            }
        } catch (ActionException e) { }
        // check if we are the target host, if so, then return
        try {
            final Transporter transporter = getTargetTransporter();
            if (transporter != null && exceptionHint.equals(transporter.getHost())) {
                return RoleHint.target();
            }
            return defaultValue;
        } catch (ActionException e) {
            return defaultValue;
        }
    }

    /**
     * Changes every JobTicket at once, including running ones, because the bandwidth getters read
     * the flag on each call.
     */
    public static void setThrottleDataReading(boolean throttleDataReading) {
        JobTicket.throttleDataReading = throttleDataReading;
    }

    public static void setThrottleDataWriting(boolean throttleDataWriting) {
        JobTicket.throttleDataWriting = throttleDataWriting;
    }

    public static void setThrottleDataTransfer(boolean throttleDataTransfer) {
        JobTicket.throttleDataTransfer = throttleDataTransfer;
    }

    /**
     * Needs the state's permission plus equal, non-zero compression flags on both storages as
     * computed by BackupProtocolUtils.compressionFlags. A storage lookup that throws leaves its
     * flags at 0, which makes the result false; e.g. flags 3 and 3 give true, 3 and 0 give false,
     * and 0 and 0 give false.
     */
    public boolean shouldRetainCompression(ExecutionState<?> state) {
        if (!state.allowRetainCompression())
            return false;
        if (job instanceof BackupCopyJob) {
            int sourceCompressionFlags = 0;
            int targetCompressionFlags = 0;
            try { sourceCompressionFlags = BackupProtocolUtils.compressionFlags(getSourceBackupDataStorage()); } catch (ActionException e) {}
            try { targetCompressionFlags = BackupProtocolUtils.compressionFlags(getTargetBackupDataStorage()); } catch (ActionException e) {}
            return (sourceCompressionFlags != 0) && (sourceCompressionFlags == targetCompressionFlags);
        }
        return false;
    }

    /**
     * Base defaults: not folder based, tag 0.
     */
    public boolean isFolderBased() {
        return false;
    }

    public int getTag() {
        return 0;
    }

    public JobTicket withJobSessionListener(JobSessionListener jobSessionListener) {
        this.jobSessionListener = jobSessionListener;
        return this;
    }

    public JobSessionListener getJobSessionListener() {
        return jobSessionListener;
    }

    public JobTicket withCustomStateListener(final JobCustomStateListener customState) {
        this.customStateListener = customState;
        return this;
    }

    public JobCustomStateListener getCustomStateListener() {
        return customStateListener;
    }

    /**
     * Base defaults that report neither a single nor a last recovery point.
     */
    public boolean isSingleRecoveryPoint() {
        return false;
    }

    protected boolean isLastRecoveryPoint() {
        return false;
    }

    /**
     * Keyed on BlockSizeAware rather than BackupCopyJob, so jobs of other kinds can answer;
     * anything else throws INTERNAL_ERROR.
     */
    public Integer getBlockSize() throws ActionException {
        if (job instanceof BlockSizeAware) {
            return ((BlockSizeAware) job).getBlockSize();
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    public Integer getSectorSize() throws ActionException {
        if (job instanceof SectorSizeAware) {
            return ((SectorSizeAware) job).getSectorSize();
        }
        throw new ActionException(FailureReason.INTERNAL_ERROR);
    }

    /**
     * Only physical and file-level backup jobs carry host info here; any other job type gives
     * null.
     */
    public CollectHostInfoResponse getHostInfo() {
        if (job instanceof PhysicalBackupJob) {
            return ((PhysicalBackupJob) job).getHostInfoResponse();
        }
        if (job instanceof FileLevelBackupJob) {
            return ((FileLevelBackupJob) job).getHostInfoResponse();
        }
        return null;
    }

    /**
     * Requires the job to expose encryption info and that info's use flag to be set; missing info
     * gives false.
     */
    public boolean useBackupEncryption() {
        if (job instanceof BackupEncryptionJob) {
            return  getBackupEncryptionInfo() != null && ((BackupEncryptionJob) job).getBackupEncryptionInfo().isUseBackupEncryption();
        }
        return false;
    }

    /**
     * A backup id inside the encryption info marks the source as encrypted; missing info or a null
     * id gives false.
     */
    public boolean hasEncryptedSource() {
        final BackupEncryptionInfo backupEncryptionInfo = getBackupEncryptionInfo();
        return backupEncryptionInfo != null && backupEncryptionInfo.getBackupId() != null;
    }

    /**
     * This check and the four after it each read one flag from the encryption info and treat
     * missing info as false.
     */
    public boolean isEncryptedOnTarget() {
        final BackupEncryptionInfo backupEncryptionInfo = getBackupEncryptionInfo();
        return backupEncryptionInfo != null && backupEncryptionInfo.isEncryptedOnTarget();
    }

    public boolean isEncryptedOnSource() {
        final BackupEncryptionInfo backupEncryptionInfo = getBackupEncryptionInfo();
        return backupEncryptionInfo != null && backupEncryptionInfo.isEncryptedOnSource();
    }

    public boolean isSwitchedEncryption() {
        final BackupEncryptionInfo backupEncryptionInfo = getBackupEncryptionInfo();
        return backupEncryptionInfo != null && backupEncryptionInfo.isSwitchedEncryption();
    }

    public boolean isChangedEncryption() {
        final BackupEncryptionInfo backupEncryptionInfo = getBackupEncryptionInfo();
        return backupEncryptionInfo != null && backupEncryptionInfo.isChangedEncryption();
    }

    public boolean isReEncrypt() {
        final BackupEncryptionInfo backupEncryptionInfo = getBackupEncryptionInfo();
        return backupEncryptionInfo != null && backupEncryptionInfo.isReEncrypted();
    }

    /**
     * Shared accessor behind the encryption checks; null for jobs that do not implement
     * BackupEncryptionJob.
     */
    public BackupEncryptionInfo getBackupEncryptionInfo() {
        if (job instanceof BackupEncryptionJob) {
            return ((BackupEncryptionJob) job).getBackupEncryptionInfo();
        }
        return null;
    }

    public boolean isBackupCopyJob() {
        if (job instanceof BackupCopyJob) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether one side's direct-connect transporter must be added as an extra transfer
     * proxy: true examines the source side, false the target side. The answer is true only if the
     * endpoints are not a single transporter, that direct-connect transporter exists and differs
     * in host and port from both plain transporters, the two sides do not share a proxy endpoint,
     * and the source and target direct-connect transporters are not both active.
     */
    public boolean shouldAddDCTransferProxy(boolean shouldReverseConnection) throws ActionException {
        if (isSingleTransporter())
            return false;

        final Transporter sourceDC = isSingleTransporter() ? null : getSourceDirectConnectTransporter();
        final Transporter targetDC = isSingleTransporter() ? null : getTargetDirectConnectTransporter();
        final boolean bothIsActiveTransporter = (sourceDC != null && sourceDC.getInfo().isActiveDirectConnect()) &&
                (targetDC != null && targetDC.getInfo().isActiveDirectConnect());

        if (shouldReverseConnection) {
            if (sourceDC == null) {
                return false;
            }
            // Example: when the source direct-connect transporter is the source transporter
            // itself, because no separate proxy info exists, host and port match and the answer is
            // false.
            final boolean isSameWithSourceTransporter = getSourceTransporter() != null &&
                    (true == getSourceTransporter().getHost().equals(sourceDC.getHost())) &&
                    getSourceTransporter().getPort().equals(sourceDC.getPort());
            final boolean isSameWithTargetTransporter = getTargetTransporter() != null &&
                    (true == getTargetTransporter().getHost().equals(sourceDC.getHost())) &&
                    getTargetTransporter().getPort().equals(sourceDC.getPort());
            return !isSameWithSourceTransporter && !isSameWithTargetTransporter && !isSameDirectConnect() && !bothIsActiveTransporter;
        } else {
            if (targetDC == null) {
                return false;
            }
            final boolean isSameWithSourceTransporter = getSourceTransporter() != null &&
                    (true == getSourceTransporter().getHost().equals(targetDC.getHost())) &&
                    getSourceTransporter().getPort().equals(targetDC.getPort());
            final boolean isSameWithTargetTransporter = getTargetTransporter() != null &&
                    (true == getTargetTransporter().getHost().equals(targetDC.getHost())) &&
                    getTargetTransporter().getPort().equals(targetDC.getPort());
            return !isSameWithSourceTransporter && !isSameWithTargetTransporter && !isSameDirectConnect() && !bothIsActiveTransporter;
        }

    }

    /**
     * For a reverse connection, takes the key of the source direct-connect transporter when it is
     * added as a proxy, else the plain source transporter's key. A key that fails hasUsableKey, or
     * a missing source direct-connect transporter, gives null.
     */
    public byte[] getReverseConnectPreShareKey() throws ActionException {
        Transporter sourceDC = getSourceDirectConnectTransporter();
        if (sourceDC == null) {
            return null;
        }
        final Transporter proxy = shouldAddDCTransferProxy(true) ? sourceDC : getSourceTransporter();
        return (proxy != null && ProtobufRequestUtils.hasUsableKey(proxy.getKey())) ? proxy.getKey() : null;
    }

    /**
     * Forward counterpart of getReverseConnectPreShareKey, using the target side and
     * shouldAddDCTransferProxy(false).
     */
    public byte[] getForwardConnectPreShareKey() throws ActionException {
        Transporter targetDC = getTargetDirectConnectTransporter();
        if (targetDC == null) {
            return null;
        }
        final Transporter proxy = shouldAddDCTransferProxy(false) ? targetDC : getTargetTransporter();
        return (proxy != null && ProtobufRequestUtils.hasUsableKey(proxy.getKey())) ? proxy.getKey() : null;
    }

    /**
     * A passive source is reached through a public address when the opposite side, the target, is
     * active direct-connect, sits behind an active proxy, or has a host that isPublicIp accepts.
     */
    public boolean isUsePublicIpForSourcePassive() throws ActionException {
        final Transporter targetTransporter = getTargetTransporter();
        return targetTransporter != null && (isActiveDirectConnectOrUsesActiveProxy(targetTransporter)
                || isPublicIp(targetTransporter.getHost()));
    }

    /**
     * Target-side mirror: looks at the source transporter instead.
     */
    public boolean isUsePublicIpForTargetPassive() throws ActionException {
        final Transporter sourceTransporter = getSourceTransporter();
        return sourceTransporter != null && (isActiveDirectConnectOrUsesActiveProxy(sourceTransporter)
                || isPublicIp(sourceTransporter.getHost()));
    }

    /**
     * Internal addresses apply when the passive transporter shares a router with the target
     * transporter or the target's direct-connect transporter; the second lookup only runs when the
     * first gives false.
     */
    public boolean isUseInternalIpForSourcePassive(Transporter passive) throws ActionException {
        return   isBehindSameRouter(passive, getTargetTransporter())
                || isBehindSameRouter(passive, getTargetDirectConnectTransporter());
    }

    public boolean isUseInternalIpForTargetPassive(Transporter passive) throws ActionException {
        return isBehindSameRouter(passive, getSourceTransporter())
                || isBehindSameRouter(passive, getSourceDirectConnectTransporter());
    }

    /**
     * Compares the dialer's outward address with the passive side's public address. An active
     * direct-connect dialer contributes its router IP; any other dialer contributes its public IP,
     * unless it has the same host and port as the passive side, which gives false. Only a passive
     * direct-connect transporter can qualify, and any null argument or null info gives false.
     */
    static boolean isBehindSameRouter(final Transporter passive, final Transporter dialer) {
        if (passive == null || dialer == null || passive.getInfo() == null || dialer.getInfo() == null) return false;
        if (!passive.getInfo().isPassiveDirectConnect()) return false;

        final String dialerRouter;

        if (dialer.getInfo().isActiveDirectConnect()) {
            dialerRouter = dialer.getInfo().getRouterIp();
        } else {
            if (isSameEndpoint(passive, dialer)) return false;
            dialerRouter = dialer.getInfo().getPublicIP();
        }

        String publicIp = passive.getInfo().getPublicIP();
        // A blank or missing public IP falls back to the passive transporter's host, e.g. public
        // IP "  " with host h compares against h.
        if (publicIp == null || publicIp.trim().isEmpty()) {
            publicIp = passive.getHost();
        }

        return isSameAddress(dialerRouter, publicIp);
    }

    /**
     * Objects.equals counts two null hosts, or two null ports, as equal.
     */
    private static boolean isSameEndpoint(Transporter first, Transporter second) {
        return Objects.equals(first.getHost(), second.getHost()) && Objects.equals(first.getPort(), second.getPort());
    }

    /**
     * Active either directly or through the proxy info attached by the transporter getters.
     */
    private boolean isActiveDirectConnectOrUsesActiveProxy(Transporter transporter) {
        return transporter != null
                && (transporter.getInfo().isActiveDirectConnect()
                || (transporter.getInfo().getTransporterHostProxyInfo() != null
                && transporter.getInfo().getTransporterHostProxyInfo().isActiveDirectConnect()));
    }

    /**
     * True only when both transporters are passive direct-connect with equal, non-null host and
     * port; a null targetDc gives false.
     */
    public boolean isSamePassiveTransporter(Transporter sourceDc, Transporter targetDc) {
        if (null == targetDc) {
            return false;
        }
        TransporterHostInfo sourceInfo = sourceDc.getInfo();
        TransporterHostInfo targetInfo = targetDc.getInfo();

        if (sourceInfo.isPassiveDirectConnect() && targetInfo.isPassiveDirectConnect()) {
            final String sourceHost = sourceInfo.getHost();
            final String targetHost = targetInfo.getHost();
            final Integer sourcePort = sourceInfo.getPort();
            final Integer targetPort = targetInfo.getPort();
            if (sourceHost == null || targetHost == null || sourcePort == null || targetPort == null) {
                return false;
            }
            return sourceHost.equals(targetHost) && sourcePort.equals(targetPort);
        }
        return false;
    }

    /**
     * The direct-connect transporters, the later listeners and the cached flags are left out;
     * timestamp shows null until getTimestamp has run.
     */
    @Override
    public String toString() {
        return "JobTicket{" +
                "job=" + job +
                ", progress=" + progress +
                ", watchdog=" + watchdog +
                ", event=" + event +
                ", token=" + token +
                ", timestamp='" + timestamp + '\'' +
                ", sourceTransporter=" + sourceTransporter +
                ", targetTransporter=" + targetTransporter +
                '}';
    }
}
