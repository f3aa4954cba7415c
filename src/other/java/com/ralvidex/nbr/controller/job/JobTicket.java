/*
 * Wraps one StatefulJob and answers the questions that job execution asks about it: transporters,
 * source and target storage, savepoints, backup mode, bandwidth limits and compression. Most
 * answers are read from the job only when it is a BackupCopyJob. Otherwise a method either throws
 * ActionException with INTERNAL_ERROR or returns a neutral default such as false, null, NONE or 0.
 * Listeners are attached after construction through the chainable with... methods, each returning
 * this. Transporters, the timestamp and the forced-full decision are computed on first use and
 * cached per instance. The static throttle flags are shared by every ticket.
 */
package com.ralvidex.nbr.controller.job;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobSessionListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;

public class JobTicket {

	/**
	 * Static and volatile, so a setter call from any thread switches throttling for all tickets at
	 * once; when a flag is false the matching bandwidth getter returns 0 without consulting the
	 * job.
	 */
	protected static volatile boolean throttleDataReading = true;
	protected static volatile boolean throttleDataWriting = true;
	protected static volatile boolean throttleDataTransfer = true;

	protected StatefulJob job;
	protected JobProgressListener progress;
	protected JobVolatileObjectListener watchdog;
	protected PluginEventListener event;
	protected JobStopToken token;
	/**
	 * Filled lazily by getTimestamp from the job's formatted start date and reused afterwards.
	 */
	protected String timestamp;

	/**
	 * Source and target are built lazily by their getters and then reused; the two direct-connect
	 * fields are never assigned here, and their getters return null.
	 */
	protected Transporter sourceTransporter = null;
	protected Transporter targetTransporter = null;
	protected Transporter sourceDirectConnectTransporter = null;
	protected Transporter targetDirectConnectTransporter = null;

	/**
	 * Null means not yet decided; forceFullActiveBackup fills it on its first call.
	 */
	private Boolean forceFullActiveBackup = null;
	
	protected JobSessionListener jobSessionListener;

	/**
	 * Only the job and stop token are set here; progress, event, watchdog and jobSessionListener
	 * stay null until the matching with... method is called.
	 */
	public JobTicket(StatefulJob job, JobStopListener stop) {
		this.job = job;
		this.token = new JobStopToken(stop);
	}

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

	public String getUuid() {
		return job.getUuid();
	}

	/**
	 * Joins the job UUID and the index supplied by the state with an underscore, e.g. UUID "abc"
	 * and index 3 give "abc_3".
	 */
	public String getNextRequestUuid(ExecutionState state) {
		return getUuid() + "_" + state.nextRemoteCallIndex();
	}

	/**
	 * If the job returns null, nothing is cached and the job is asked again on the next call.
	 */
	public String getTimestamp() {
		if (null == timestamp) {
			timestamp = job.getFormattedJobStartDate();
		}
		return timestamp;
	}

	public StatefulJob getJob() {
		return job;
	}

	/**
	 * Callers that need BackupCopyJob-only data get an INTERNAL_ERROR instead of a
	 * ClassCastException for other job types.
	 */
	public BackupCopyJob getBackupCopyJob() throws ActionException {
		if (job instanceof BackupCopyJob) {
			return (BackupCopyJob)job;
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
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

	public JobStopToken getStopToken() {
		return token;
	}

	/**
	 * Returns PROPRIETARY whatever the state holds; the argument is not read.
	 */
	public JobConstants.DIFF_TRACKING_MODE changesTrackingMode(ExecutionState<?> state) {
		return JobConstants.DIFF_TRACKING_MODE.PROPRIETARY;
	}

	public JobConstants.NETWORK_ACCELERATION_MODE getDataCompression() {
		if(job instanceof BackupCopyJob) {
			return ((BackupCopyJob)job).getNetworkAccelerationMode();
		}
		return JobConstants.NETWORK_ACCELERATION_MODE.NONE;
	}

	/**
	 * True for any mode other than NONE; jobs that are not BackupCopyJob report NONE, so they get
	 * false.
	 */
	public boolean useDataCompression() {
		return !getDataCompression().equals(JobConstants.NETWORK_ACCELERATION_MODE.NONE);
	}

	public boolean useDataEncryption() {
		if(job instanceof BackupCopyJob) {
			return ((BackupCopyJob)job).isEncryptData();
		}
		return false;
	}

	/**
	 * Source is checked before target, and any exception from either lookup, including
	 * INTERNAL_ERROR for a non-BackupCopyJob, counts as "not debug" so the next check still runs.
	 */
	public boolean enableDebugLogging() {
		try {
			if (getSourceTransporter().getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG) return true;
		} catch (Exception ignore) {}
		try {
			if (getTargetTransporter().getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG) return true;
		} catch (Exception ignore) {}
		return false;
	}

	/**
	 * The first successful call wraps the job's source transporter; later calls return the same
	 * object.
	 */
	public Transporter getSourceTransporter() throws ActionException {
		if (null == sourceTransporter) {
			if (job instanceof BackupCopyJob) {
				sourceTransporter = new Transporter(((BackupCopyJob)job).getSourceTransporter());
			} else {
				throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
			}
		}
		return sourceTransporter;
	}

	/**
	 * When the job has no separate target transporter, the source one is reused, so both fields
	 * then point to the same object and isSingleTransporter compares it with itself.
	 */
	public Transporter getTargetTransporter() throws ActionException {
		if (null == targetTransporter) {
			if (job instanceof BackupCopyJob) {
				if (null != ((BackupCopyJob)job).getTargetTransporter()) {
					targetTransporter = new Transporter(((BackupCopyJob)job).getTargetTransporter());
				} else {
					targetTransporter = getSourceTransporter();
				}
			} else {
				throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
			}
		}
		return targetTransporter;
	}

	public Transporter getSourceDirectConnectTransporter() throws ActionException {
		return null;
	}

	public Transporter getTargetDirectConnectTransporter() throws ActionException {
		return null;
	}

	/**
	 * An ActionException from either getter is swallowed and reported as false.
	 */
	public boolean hasDirectConnectTransporter() throws ActionException {
		boolean checkResult = false;
		try {
			checkResult = getSourceDirectConnectTransporter() != null || getTargetDirectConnectTransporter() != null;
		} catch (ActionException e) {
		}
		return checkResult;
	}

	public boolean hasSourceDirectConnectTransporter() throws ActionException {
		return getSourceDirectConnectTransporter() != null;
	}

	public boolean hasTargetDirectConnectTransporter() throws ActionException {
		return getTargetDirectConnectTransporter() != null;
	}

	/**
	 * Equal host and equal port mean one transporter, e.g. host "h" with port 9000 on both sides
	 * gives true; the getters may still throw ActionException.
	 */
	public boolean isSingleTransporter() throws ActionException {
		Integer targetPort = getTargetTransporter().getPort().intValue();
		Integer sourcePort = getSourceTransporter().getPort().intValue();
		return getTargetTransporter().getHost().equals(getSourceTransporter().getHost())
				&& targetPort.equals(sourcePort);
	}

	/**
	 * Throws when the source storage is something other than a repository, for example a tape
	 * location.
	 */
	public PluginBackupRepository getSourceRepository() throws ActionException {
		if (job instanceof BackupCopyJob) {
			PluginBackupDataStorage storage = ((BackupCopyJob)job).getSourceBackupDataStorage();
			if (storage instanceof PluginBackupRepository) return (PluginBackupRepository)storage;
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	public PluginBackupDataStorage getSourceBackupDataStorage() throws ActionException {
		if (job instanceof BackupCopyJob) {
			return ((BackupCopyJob)job).getSourceBackupDataStorage();
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	public PluginBackupRepository getTargetRepository() throws ActionException {
		if (job instanceof BackupCopyJob) {
			PluginBackupDataStorage storage = ((BackupCopyJob)job).getTargetBackupDataStorage();
			if (storage instanceof PluginBackupRepository) return (PluginBackupRepository)storage;
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	public PluginBackupDataStorage getTargetBackupDataStorage() throws ActionException {
		if (job instanceof BackupCopyJob) {
			return ((BackupCopyJob)job).getTargetBackupDataStorage();
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	/**
	 * Catching Throwable makes every failure, such as a target that is not a repository, read as
	 * false.
	 */
	public boolean isStreamTargetRepository() {
		try {
			return RepositoryConstants.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(getTargetRepository().getDataStorageType());
		} catch (Throwable ex) {
			return false;
		}
	}

	public boolean isForeverIncrementalTargetRepository() {
		try {
			return RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.equals(getTargetRepository().getDataStorageType());
		} catch (Throwable ex) {
			return false;
		}
	}

	/**
	 * Covers both tape library and standalone drive locations, since either one is a
	 * PluginTapeBackupLocation.
	 */
	public boolean isSourceTapeRepository() {
		if (job instanceof BackupCopyJob) {
			return ((BackupCopyJob)job).getSourceBackupDataStorage() instanceof PluginTapeBackupLocation;
		}
		return false;
	}

	public boolean isTargetTapeRepository() {
		if (job instanceof BackupCopyJob) {
			return ((BackupCopyJob) job).getTargetBackupDataStorage() instanceof PluginTapeBackupLocation;
		}
		return false;
	}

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
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	/**
	 * When the job has an internal source identifier, it is combined with the savepoint identifier
	 * through StringUtils.buildExtendedSavepoint; otherwise the plain savepoint identifier is
	 * returned.
	 */
	public String getSourceSavepoint() throws ActionException {
		if (job instanceof BackupCopyJob) {
			BackupCopyJob bcj = (BackupCopyJob) job;
			if (null != bcj.getInternalSourceIdentifier()) {
				return StringUtils.buildExtendedSavepoint(bcj.getSourceSavepointIdentifier(), bcj.getInternalSourceIdentifier());
			} else {
				return bcj.getSourceSavepointIdentifier();
			}
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	/**
	 * Null here means the job has no target backup object; an exception means the job is not a
	 * BackupCopyJob.
	 */
	public String getTargetBackup() throws ActionException {
		if (job instanceof BackupCopyJob) {
			if (null == ((BackupCopyJob)job).getTargetBackupObject()) return null;
			return ((BackupCopyJob)job).getTargetBackupObject().getIdentifier();
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	public String getTargetPreviousSavepoint() {
		if(job instanceof BackupCopyJob) {
			return ((BackupCopyJob)job).getPreviousTargetSavepointIdentifier();
		}
		return null;
	}

	/**
	 * Reads the cartridge UUID from either tape location type; any other storage throws
	 * INTERNAL_ERROR.
	 */
	public String getSourceCartridgeUuid() throws ActionException {
		if (job instanceof BackupCopyJob) {
			PluginBackupDataStorage storage = ((BackupCopyJob)job).getSourceBackupDataStorage();
			if (storage instanceof PluginTapeLibraryBackupLocation) {
				return ((PluginTapeLibraryBackupLocation)storage).getCartridge().getUuid();
			} else if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
				return ((PluginTapeStandaloneDriveBackupLocation)storage).getCartridge().getUuid();
			}
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	public String getTargetCartridgeUuid() throws ActionException {
		if (job instanceof BackupCopyJob) {
			PluginBackupDataStorage storage = ((BackupCopyJob)job).getTargetBackupDataStorage();
			if (storage instanceof PluginTapeLibraryBackupLocation) {
				return ((PluginTapeLibraryBackupLocation)storage).getCartridge().getUuid();
			} else if (storage instanceof PluginTapeStandaloneDriveBackupLocation) {
				return ((PluginTapeStandaloneDriveBackupLocation)storage).getCartridge().getUuid();
			}
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	public int getDisksToProcess() throws ActionException {
		if (job instanceof BackupCopyJob) {
			return ((BackupCopyJob)job).getDisksToProcess();
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	/**
	 * True only for a full run in SYNTHETIC mode; isFullWithActiveBackup is the ACTIVE
	 * counterpart.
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
		if (job instanceof BackupCopyJob) return ((BackupCopyJob)job).isFullBackup();
		return false;
	}

	/**
	 * Decided on the first call and cached, so later calls ignore their state argument. It is true
	 * only when the target uses INCREMENTAL_WITH_FULL_BACKUPS or FOREVER_INCREMENTAL storage and
	 * the state reports a changed block size.
	 */
	public boolean forceFullActiveBackup(ExecutionState<?> state) {
		if (forceFullActiveBackup == null) {
			forceFullActiveBackup = (isStreamTargetRepository() || isForeverIncrementalTargetRepository())
					&& state.isBlockSizeChanged();
		}
		return forceFullActiveBackup;
	}

	public boolean shouldSkipSwap() {
		return false;
	}

	public boolean shouldSkipUnusedBlocks() {
		return false;
	}

	public boolean shouldCheckSkipUnusedBlocks() {
		return false;
	}

	/**
	 * Any job implementing SupportsProfiling is asked, BackupCopyJob or not; others report false.
	 */
	public boolean isProfilingEnabled() {
		if (job instanceof SupportsProfiling) {
			return ((SupportsProfiling)job).isProfilingEnabled();
		} else {
			return false;
		}
	}

	public boolean shouldEnableMultipleChannelsProcessing() {
		return false;
	}

	public Integer getChannelsPerDisk() {
		return null;
	}

	/**
	 * A null or -1 limit becomes 0; any other value is divided by 8 with integer division, e.g.
	 * 80000 gives 10000 and 7 gives 0.
	 */
	public long getSourceBandwidthLimit() {
		if (!throttleDataReading) {
			return 0;
		}
		Long limit = null;
		if (job instanceof BackupCopyJob) {
			limit = ((BackupCopyJob)job).getBandwidthLimit();
		}
		return (null == limit || -1 == limit) ? 0 : (limit / 8);
	}

	/**
	 * Same computation as the source limit, gated by the writing flag instead.
	 */
	public long getTargetBandwidthLimit() {
		if (!throttleDataWriting) {
			return 0;
		}
		Long limit = null;
		if (job instanceof BackupCopyJob) {
			limit = ((BackupCopyJob)job).getBandwidthLimit();
		}
		return (null == limit || -1 == limit) ? 0 : (limit / 8);
	}

	/**
	 * Same computation again, gated by the transfer flag.
	 */
	public long getProxyBandwidthLimit() {
		if (!throttleDataTransfer) {
			return 0;
		}
		Long limit = null;
		if (job instanceof BackupCopyJob) {
			limit = ((BackupCopyJob)job).getBandwidthLimit();
		}
		return (null == limit || -1 == limit) ? 0 : (limit / 8);
	}

	public byte[] getSourceVmMetadata() {
		if (job instanceof BackupCopyJob) {
			return ((BackupCopyJob)job).getSourceSavepointMetadata();
		}
		return null;
	}

	/**
	 * Returns defaultValue when the exception has no hint or no reason. For a
	 * TRANSPORTER_CONNECTION failure with a RoleHint, the hint is returned unchanged if the
	 * default role is SOURCE. Otherwise it is inverted, so a source hint yields target and any
	 * other hint yields source. For other hints, the hint's text is matched against the source
	 * host first, then the target host. When the target falls back to the source transporter, a
	 * match therefore reports source.
	 */
	public RoleHint detectTransporterRoleHint(RoleHint defaultValue, ActionException exception) {
		ActionException.FailureReason failureReason = exception.getReason();
		Object hint = exception.getHint() != null ? exception.getHint() : null;
		if (hint != null && failureReason != null) {
			boolean isTransporterConnection = failureReason.equals(ActionException.FailureReason.TRANSPORTER_CONNECTION);
			if (isTransporterConnection && (hint instanceof RoleHint)) {
				RoleHint roleHint = (RoleHint)hint;
				if (NotificationService.JOB_ROLE.SOURCE.equals(defaultValue.getRole())) {
					return roleHint;
				} else if (RoleHint.source().getRole().equals(roleHint.getRole())) {
					return RoleHint.target();
				} else {
					return RoleHint.source();
				}
			}
			// Reached for a non-connection reason, or for a hint that is not a RoleHint.
			String exceptionHint = hint.toString();
			try {
				Transporter transporter = getSourceTransporter();
				if (transporter != null && exceptionHint.equals(transporter.getHost())) {
					return RoleHint.source();
				}
			} catch (ActionException e) {
			}
			try {
				Transporter transporter = getTargetTransporter();
				if (transporter != null && exceptionHint.equals(transporter.getHost())) {
					return RoleHint.target();
				}
			} catch (ActionException e) {
			}
		}
		return defaultValue;
	}

	/**
	 * Changes throttling for every ticket in the process, not just this one.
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
	 * Requires that the state allows retaining compression, that the job is a BackupCopyJob, and
	 * that both storages report the same nonzero flags. A storage that cannot be read keeps its
	 * flags at 0, which yields false. For example, flags 2 and 2 give true, while 0 and 0 give
	 * false.
	 */
	public boolean shouldRetainCompression(ExecutionState<?> state) {
		if (!state.allowRetainCompression() || !(job instanceof BackupCopyJob)) {
			return false;
		}
		int sourceCompressionFlags = 0;
		int targetCompressionFlags = 0;
		try {
			sourceCompressionFlags = BackupProtocolUtils.compressionFlags(getSourceBackupDataStorage());
		} catch (ActionException e) {
		}
		try {
			targetCompressionFlags = BackupProtocolUtils.compressionFlags(getTargetBackupDataStorage());
		} catch (ActionException e) {
		}
		return (sourceCompressionFlags != 0 && sourceCompressionFlags == targetCompressionFlags);
	}

	public boolean isFolderBased() {
		return false;
	}
	
	public JobTicket withJobSessionListener(JobSessionListener jobSessionListener) {
		this.jobSessionListener = jobSessionListener;
		return this;
	}
	
	public JobSessionListener getJobSessionListener() {
		return jobSessionListener;
	}

	public boolean isSingleRecoveryPoint() {
		return false;
	}

	protected boolean isLastRecoveryPoint() {
		return false;
	}

	/**
	 * Any job implementing BlockSizeAware is asked; other job types get INTERNAL_ERROR.
	 */
	public Integer getBlockSize() throws ActionException {
		if(job instanceof BlockSizeAware) {
			return ((BlockSizeAware)job).getBlockSize();
		}
		throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
	}

	/**
	 * Omits the direct-connect transporters, the cached forced-full decision and the session
	 * listener, and shows the transporters as null until their getters have built them.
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
