/*
 * Assembles the ordered list of actions that copies a backup between two repositories, and shares
 * host services with the rest of the plugin. The setters store the services the host injects.
 * SetupPlugin pushes them into the PluginInfoService that the logging helpers read, and
 * CleanupPlugin removes it. copyStack first settles the direct-connect and reverse-connect fields
 * on the execution state. It then picks verify, state, cartridge, copy and commit actions based on
 * whether source and target are tape repositories. The static helpers fill block size, sector size
 * and savepoint type from the ticket, and ask the target whether the previous recovery point is
 * there.
 */
package com.ralvidex.nbr.controller;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.ralvidex.nbr.controller.backup.execution.CommitBackupAction;
import com.ralvidex.nbr.controller.backup.execution.CopyDisksAction;
import com.ralvidex.nbr.controller.backup.execution.CopyFoldersAction;
import com.ralvidex.nbr.controller.backup.execution.FinalizeTargetSealCartridgeAction;
import com.ralvidex.nbr.controller.backup.execution.PrepareCartridgesAction;
import com.ralvidex.nbr.controller.backup.execution.PrepareCopyStateAction;
import com.ralvidex.nbr.controller.backup.execution.RestoreCopyStateAction;
import com.ralvidex.nbr.controller.backup.execution.ValidateSourceSealCartridgeAction;
import com.ralvidex.nbr.controller.backup.execution.VerifyRepositoryAction;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.RepositorySessionHandler;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.ExecutionStack;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Subclasses can change the log name by overriding getLogName, which SetupPlugin() and
 * SetupPlugin(jobUuid) use.
 */
public class PluginBase implements Plugin {

	protected final static String DEFAULT_PLUGIN_LOG = "Controller";

	/**
	 * Each instance gets its own random value when it is created.
	 */
	protected final String tenantUuid = UUID.randomUUID().toString();

	protected LogService logService;

	protected ProductMetadataService metadataService;
	protected LocalizationService localizationService;
	protected JvmArgumentsProvider jvmArgumentsProvider;
	protected SettingsService settingsService;

	/**
	 * Calls handleDirectConnectCase first, so the reverse-connect flag and pre-share key are set
	 * on the state before any action runs. The state must also be a BackupState, or the cast
	 * before the cartridge check throws ClassCastException. Actions run in the order they are
	 * added. The cartridge check at the end relies on dataTransferStep of the finished stack, so
	 * it has to come after every addAction.
	 */
	protected ExecutionStack copyStack(JobTicket ticket, ExecutionState<?> state, boolean cleanup) throws ActionException
	{
		BackupCopyJob job = ticket.getBackupCopyJob();
		boolean isSourceTapeRepository = ticket.isSourceTapeRepository();
		boolean isTargetTapeRepository = ticket.isTargetTapeRepository();
		handleDirectConnectCase(state, ticket);
		ExecutionStack stack = new ExecutionStack();
		// The target is verified unless it is tape and the job is on its next savepoint. The
		// second argument is true only for non-tape targets.
		if (!isTargetTapeRepository
				|| isTargetTapeRepository && !job.isNextSavepoint()) {

			stack.addAction(new VerifyRepositoryAction(job.getTargetBackupDataStorage(),
					false == isTargetTapeRepository));
		}
		if (!isSourceTapeRepository
				|| (isSourceTapeRepository && !job.isNextSavepoint())) {
			stack.addAction(new VerifyRepositoryAction(job.getSourceBackupDataStorage(), false));
		}
		// Picks whether to restore earlier copy state or prepare it fresh, in priority order. A
		// first run with an existing target object restores, and a tape target then needs a custom
		// state or fails with INVALID_ARGUMENT. A tape target or a cleanup run otherwise prepares.
		if (state.isFirstRun() && null != job.getTargetBackupObject()) {
			if (isTargetTapeRepository && null == job.getCustomState()) {
				throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
			}
			stack.addAction(new RestoreCopyStateAction());
		} else if (ticket.isTargetTapeRepository() || cleanup) {
			stack.addAction(new PrepareCopyStateAction());
		} else if (ticket.isStreamTargetRepository()
				&& (!ticket.isFullBackup() || ticket.isFullWithBackupMerge())
				&& state.getPreviousRecoveryPoint() != null
				&& !state.getPreviousRecoveryPoint().equals(ticket.getTargetPreviousSavepoint())) {
			stack.addAction(new RestoreCopyStateAction());
		} else if (ticket.getTargetBackup() != null
				&& state.getPreviousRecoveryPoint() != null
				&& !isPreviousRecoveryPointExistOnTarget(ticket, state)) {
			stack.addAction(new RestoreCopyStateAction());
		} else {
			stack.addAction(new PrepareCopyStateAction());
		}
		// For a tape target, commit comes before cartridge preparation and copying, and the target
		// cartridge is sealed last. For other targets, commit comes after the copy and the source
		// seal check.
		if (isTargetTapeRepository) {
			stack.addAction(new CommitBackupAction())
					.addAction(new PrepareCartridgesAction());
			// vApp sources get no folder or disk copy action in either branch.
			if(ticket.getBackupCopyJob().getSourceType() != AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP)
			{
				if(ticket.isFolderBased()) {
					stack.addAction(new CopyFoldersAction());
				}
				else {
					stack.addAction(new CopyDisksAction());
				}
			}
			if (isSourceTapeRepository) {
				stack.addAction(new ValidateSourceSealCartridgeAction());
			}
		} else {
			if (isSourceTapeRepository) {
				stack.addAction(new PrepareCartridgesAction());
			}
			if(ticket.getBackupCopyJob().getSourceType() != AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
				if (ticket.isFolderBased()) {
					stack.addAction(new CopyFoldersAction());
				}
				else {
					stack.addAction(new CopyDisksAction());
				}
			}
			if(isSourceTapeRepository) {
				stack.addAction(new ValidateSourceSealCartridgeAction());
			}
			stack.addAction(new CommitBackupAction());
		}
		if (isTargetTapeRepository) {
			stack.addAction(new FinalizeTargetSealCartridgeAction());
		}

		//invalidate state if cartridge ID changed:
		BackupState backupState = (BackupState)state;
		// Runs only when not cleaning up and when the saved step has reached the data-transfer
		// step. Because && binds tighter than ||, it fires when either the source or the target
		// tape cartridge recorded in the state differs from the ticket's. Example:
		// dataTransferStep 4, saved step 5, new source cartridge; the step becomes 3, so the
		// transfer runs again.
		if (false == cleanup && (state.getStep() >= stack.dataTransferStep())
			&&	(ticket.isSourceTapeRepository()
					&& null != backupState.getSourceCartridgeUuid()
					&& false == ticket.getSourceCartridgeUuid().equals(backupState.getSourceCartridgeUuid())
				|| ticket.isTargetTapeRepository()
					&& null != backupState.getTargetCartridgeUuid()
					&& false == ticket.getTargetCartridgeUuid().equals(backupState.getTargetCartridgeUuid()))) {

			state.setStep(stack.dataTransferStep() - 1);
		}

		return stack;
	}

	/**
	 * Collects the base IDs of disks whose base action is not NONE and whose base ID is set. The
	 * helper is called only when at least one such ID exists.
	 */
	protected void cleanupState(ExecutionState<?> state) {
		List<String> bases = state.getDisksState().values().stream()
				.filter(disk -> DiskState.DiffBaseAction.NONE != disk.getBaseAction() && null != disk.getBaseId())
				.map(DiskState::getBaseId).collect(Collectors.toList());
		if (false == bases.isEmpty()) {
			DifferentialBaseHelper.Cleanup(bases);
		}
	}

	/**
	 * Each setter returns this so the host can chain the injections.
	 */
	@Override
	public PluginBase setLogService(LogService logService) {
		this.logService = logService;
		return this;
	}

	@Override
	public PluginBase setProductMetadataService(ProductMetadataService metadataService) {
		this.metadataService = metadataService;
		return this;
	}

	@Override
	public PluginBase setLocalizationService(LocalizationService localizationService) {
		this.localizationService = localizationService;
		return this;
	}

	@Override
	public PluginBase setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
		this.jvmArgumentsProvider = jvmArgumentsProvider;
		return this;
	}

	@Override
	public PluginBase setSettingsService(SettingsService settingsService) {
		this.settingsService = settingsService;
		return this;
	}

	protected String getLogName() {
		return DEFAULT_PLUGIN_LOG;
	}

	/**
	 * Passes an empty job UUID, which SetupPlugin(logName, jobUuid) hands to setLogPrefix.
	 */
	protected void SetupPlugin() {
		this.SetupPlugin(getLogName(), "");
	}

	protected void SetupPlugin(String jobUuid) {
		this.SetupPlugin(getLogName(), jobUuid);
	}

	/**
	 * logInfo and the static helpers reach the services through PluginInfoService.getService(), so
	 * this must run before them. Services still null at that point are passed on as null.
	 */
	protected void SetupPlugin(String logName, String jobUuid) {
		PluginInfoService.getService()
				.setLogService(this.logService, logName)
				.setMetadataService(this.metadataService)
				.setLocalizationService(this.localizationService)
				.setSettingsService(this.settingsService)
				.setLogPrefix(jobUuid);
	}

	/**
	 * "abc" gives "[abc] ", and both null and "" give an empty prefix.
	 */
	protected String createLogPrefix(String jobUuid) {
		return null != jobUuid && !jobUuid.isEmpty() ? "[" + jobUuid + "] " : "";
	}

	/**
	 * Removes what SetupPlugin installed. Later calls to getService-based helpers no longer see
	 * these services.
	 */
	protected void CleanupPlugin() {
		PluginInfoService.removeService();
	}

	/**
	 * Returns true if reading the target backup at the state's previous recovery point succeeds.
	 * The connection tries 3 times, waits between 60000 and 300000 ms, and has an idle timeout of
	 * 300. An ActionException from building the request escapes. Only send failures are logged as
	 * a warning and become false.
	 */
	protected static boolean isPreviousRecoveryPointExistOnTarget(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state, ticket.getTargetTransporter(),
				ticket.getTargetRepository(), ticket.getTargetBackup(), state.getPreviousRecoveryPoint());
		RepositorySessionHandler handler = new RepositorySessionHandler(
				request.getId(),
				request.getSource().getRepository().getId());
		try {
			new RemoteConnection(ticket.getUuid(), handler)
					.setConnectRetries(3).setConnectRetryInterval(60000L, 300000L).setIdleTimeout(300)
					.send(ticket.getTargetTransporter(), request, ticket.getStopToken());
			return true;
		} catch (ActionException e) {
			PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Previous recovery point does not exist on the target backup object.", e);
			return false;
		}
	}

	/**
	 * A block size already stored by an earlier run is kept, so a resumed job does not switch to a
	 * different ticket value.
	 */
	protected static void checkAndSetCurrentBlockSizeIfNeeded(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		if (state.getCurrentBlockSize() == null) {
			state.setCurrentBlockSize(ticket.getBlockSize());
		}
	}

	/**
	 * A null sector size leaves the stored value unchanged.
	 */
	protected static void setCurrentSectorSizeIfAny(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		Integer sectorSize = ticket.getSectorSize();
		if (sectorSize != null) {
			state.setCurrentSectorSize(ticket.getSectorSize());
		}
	}

	/**
	 * Starts from INCREMENTAL, and any ActionException from the ticket leaves it at INCREMENTAL.
	 * With encryption, only a full backup is FULL. Without encryption, the result stays
	 * INCREMENTAL only for a stream or tape target with no full flag, and only when this is not a
	 * first run or a target backup already exists. Every other case becomes FULL.
	 */
	protected static RepositoryConstants.SAVEPOINT_TYPE detectSavepointType(JobTicket ticket, ExecutionState<?> state) {
		RepositoryConstants.SAVEPOINT_TYPE type = RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL;
		try {
			if (ticket.useBackupEncryption()) {
				if (ticket.isFullBackup()) {
					type = RepositoryConstants.SAVEPOINT_TYPE.FULL;
				}
			} else if ((ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository())
					&& !ticket.isFullWithActiveBackup()
					&& !ticket.forceFullActiveBackup(state)
					&& !ticket.isFullWithBackupMerge()
					&& (!state.isFirstRun() || null != ticket.getTargetBackup())) {
			} else {
				type = RepositoryConstants.SAVEPOINT_TYPE.FULL;
			}
		} catch (ActionException e) {
		}
		return type;
	}

	protected void logInfo(PluginInfoService.Component component, String msg, Object... params) {
		PluginInfoService.getService().info(component, msg, params);
	}

	/**
	 * If reverse connection is already set, only the pre-share key may be taken from the ticket. A
	 * Throwable at any point is logged at info level, and whatever fields were already set on the
	 * state stay as they are.
	 */
	protected void handleDirectConnectCase(ExecutionState state, JobTicket ticket) {
		try {
			Transporter sourceDc = ticket.getSourceDirectConnectTransporter();
			Transporter targetDc = ticket.getTargetDirectConnectTransporter();
			if (state.shouldReverseConnect()) {
				// Reverse connection was requested
				if (sourceDc != null && !ticket.isSamePassiveTransporter(sourceDc, targetDc)) {
					state.setDirectConnectPreShareKey(ticket.getReverseConnectPreShareKey());
				}

				// The key is only logged as [null] or [******], so its value never reaches the
				// log.
				logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} [DirectConnect]: {2}, {3}.",
						ticket.getJob().getUuid(), this.getClass().getSimpleName(),
						"Job is running with reverse connection = " + state.shouldReverseConnect(),
						"pre share key = " + (state.getDirectConnectPreShareKey() == null
								? "[null]" : "[******]"));

				return;
			}

			if (sourceDc != null || targetDc != null) {
				Transporter sourceTr = ticket.getSourceTransporter();
				// With a single transporter the flags are only computed for the log line, and the
				// state is not changed.
				boolean isSingle = ticket.isSingleTransporter();
				boolean isSameDc = ticket.isSameDirectConnect();
				boolean isSourceNormal = sourceDc == null;
				// A null direct-connect transporter counts as normal, and then neither passive nor
				// active.
				boolean isSourcePassive = !isSourceNormal && sourceDc.getInfo().isPassiveDirectConnect();
				boolean isSourceActive = !isSourceNormal && sourceDc.getInfo().isActiveDirectConnect();
				boolean isTargetNormal = targetDc == null;
				boolean isTargetPassive = !isTargetNormal && targetDc.getInfo().isPassiveDirectConnect();
				boolean isTargetActive = !isTargetNormal && targetDc.getInfo().isActiveDirectConnect();

				if (!isSingle) {
					if (isSameDc) { // Same script
						if (isSourcePassive && sourceTr != null) {
							if (!sourceTr.isSameTransporter(sourceDc)) {
								// Reverse connection is required
								state.setReverseConnect(true);
							}
						}
					} else { // Different direct connect scripts
						// This condition holds whenever the target is passive. Example: both
						// passive with encryption gives the source key; without encryption, the
						// target key.
						if (isSourcePassive && isTargetPassive
								|| !isSourcePassive && isTargetPassive ) {
							if (ticket.useBackupEncryption() && isSourcePassive) {
								state.setDirectConnectPreShareKey(sourceDc.getKey());
							} else {
								// Common DC - use 'Target' script for both connections
								state.setDirectConnectPreShareKey(targetDc.getKey());
							}
						} else if (isSourcePassive && !isTargetPassive) {
							// Reverse communication is required
							state.setReverseConnect(true);
							// Use 'Source' script for Reverse connection
							state.setDirectConnectPreShareKey(sourceDc.getKey());
						} else if (isSourceActive && isTargetActive) {
							// Both active: nothing to change
						} else if (!isSourceActive && isTargetActive) {
							// Reverse connection is required
							state.setReverseConnect(true);
							if (isSourcePassive) {
								state.setDirectConnectPreShareKey(sourceDc.getKey());
							}
						}
					}
				}

				logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} [DirectConnect]: {2}, {3}, {4}, {5}, {6}, {7}.",
						ticket.getJob().getUuid(), this.getClass().getSimpleName(),
						"Job is running with " + (isSingle ? "1" : "2 or more") + " transporter(s)",
						"transporter(s) is/are " + (isSameDc ? "the same" : "different"),
						"source transporter is " + (isSourceNormal ? "normal" : (isSourcePassive ? "passive" : "active")),
						"target transporter is " + (isTargetNormal ? "normal" : (isTargetPassive ? "passive" : "active")),
						"reverse connection = " + state.shouldReverseConnect(),
						"pre share key = " + (state.getDirectConnectPreShareKey() == null
								? "[null]" : "[******]"));

				return;
			}

			// Reached only when neither side has a direct-connect transporter and reverse
			// connection was not requested.
			logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} [DirectConnect]: Job is running with non direct connect",
						ticket.getJob().getUuid(), this.getClass().getSimpleName());

		} catch (Throwable t) {
			logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} [DirectConnect]: Determine reverse connection failed. Reason: {2}",
						ticket.getJob().getUuid(), this.getClass().getSimpleName(), t.getMessage());
		}
	}
}
