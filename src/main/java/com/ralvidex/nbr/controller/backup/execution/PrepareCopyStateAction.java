/*
 * Prepares a backup copy by reading the source backup's metadata over a remote connection and
 * staging its config and related files under new random local names. It then rebuilds the per-disk
 * or per-folder state, carrying bases over from the previous run's disks. SaaS sources skip the
 * remote read and get a single disk built from the backup object identifier. execute runs
 * doExecute and attaches a notification event to each failure by reason. commit deletes the staged
 * files and promotes current hashes to last, while cleanup deletes them and rolls the file tokens
 * back.
 */
package com.ralvidex.nbr.controller.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.utils.TimeUtils;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class PrepareCopyStateAction extends ActionBase {

	/**
	 * Used as the write timeout when downloading a single file.
	 */
	private static final int CONNECT_TIMEOUT = 60;
	/**
	 * Idle timeout shared by the file download and every metadata read in this class.
	 */
	private static final int IDLE_TIMEOUT = 300;

	/**
	 * Deletes the config file, if one is set, and the file of every token, but leaves the token
	 * map itself unchanged. commit and cleanup call this before rebuilding the map, so files of
	 * tokens that are about to be dropped are still reached.
	 */
	public static void flushFiles(JobTicket ticket, BackupState state) {
		if (null != state.getConfig()) { FileUtils.delete(state.getConfig()); }
		state.getFileTokens().values().stream().map(FileToken::getFile).forEach(file -> FileUtils.delete(file));
	}

	/**
	 * Rebuilds the token map, keeping only tokens that have a current hash and copying that hash
	 * into last, so the next run compares against it. Example: A has current h1 and B has current
	 * null; the result holds only A, with last = h1. An empty map is returned early and left as it
	 * is.
	 */
	public static void updateRelatedFiles(JobTicket ticket, BackupState state) {
		if (state.getFileTokens().isEmpty()) { return; }
		HashMap<String, FileToken> tokens = new HashMap<>();
		for (FileToken file : state.getFileTokens().values()) {
			if (null == file.getHashCurrent()) continue;
			file.setHashLast(file.getHashCurrent());
			tokens.put(file.getKey(), file);
		}
		state.setFileTokens(tokens);
	}

	/**
	 * Rollback counterpart of updateRelatedFiles: tokens with no last hash are dropped, and every
	 * other token pops its file id. This undoes the pushFile done in prepareRelatedFiles for
	 * changed files. An empty map is left untouched.
	 */
	public static void revertRelatedFiles(JobTicket ticket, BackupState state) {
		if (state.getFileTokens().isEmpty()) { return; }
		HashMap<String, FileToken> tokens = new HashMap<>();
		for (FileToken file : state.getFileTokens().values()) {
			if (null == file.getHashLast()) continue;
			file.popFile(); // revert file id
			tokens.put(file.getKey(), file);
		}
		state.setFileTokens(tokens);
	}

	/**
	 * A failed transfer is logged, and the partial file is removed instead of being thrown; only a
	 * stop is passed on. Callers detect failure only by checking whether the file exists afterwards.
	 * A local IO error on the channel becomes INTERNAL_ERROR.
	 */
	protected static void downloadFile(JobTicket ticket, ExecutionState<?> state, String fileName) throws ActionException {
		// The try-with-resources closes the channel before either catch block runs, so the partial
		// file is already closed when it is deleted.
		try (WritableByteChannel stream = FileUtils.writeChannel(fileName, false)) {
			// fileName serves both as the remote file id in the request and as the local path the
			// bytes are written to.
			final PrimaryProtocol.Request.Builder request = BackupProtocolUtils.fileDownloadRequest(ticket, state, ticket.getSourceTransporter(), ticket.getSourceBackupDataStorage(), ticket.getSourceBackup(), ticket.getSourceSavepoint(), fileName);
			// The handler writes the received bytes into the open channel, matched to this request
			// by its id.
			final DownloadSessionHandler fileRetrievingHandler = new DownloadSessionHandler(request.getId(), stream, null);
			// Uses a connect-retry setting of 1, where the metadata reads use 3. The stop token
			// lets a job stop end the transfer, which surfaces as StoppedActionException.
			new RemoteConnection(ticket.getUuid(), fileRetrievingHandler).setConnectRetries(1)
					.setWriteTimeout(CONNECT_TIMEOUT)
					.setIdleTimeout(IDLE_TIMEOUT)
					.send(ticket.getSourceTransporter(), request, ticket.getStopToken());
		} catch (ActionException ex) {
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
			// Removing the file is what signals failure, since callers test for its existence
			// afterwards instead of receiving the exception.
			FileUtils.delete(fileName);
			if (ex instanceof StoppedActionException) {
				throw ex;
			}
		} catch (IOException ex) {
			// Reached when opening, writing or closing the local channel fails, as opposed to a
			// remote failure.
			PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to create/save file \"" + fileName + "\"");
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
		}
	}

	/**
	 * For each related-file hint, this takes the inline content, or downloads it when the content
	 * is absent or the source is tape. It then hashes the bytes and stages a new file when the
	 * content must be copied. The current hash is recorded on the token in every case where
	 * content was obtained.
	 */
	protected static void prepareRelatedFiles(final Map<String, BackupSessionHandler.FileHint> files, JobTicket ticket, ExecutionState<?> state) throws ActionException {
		final BackupState backupState = (BackupState) state;
		for (BackupSessionHandler.FileHint file : files.values()) {
			FileToken token = null;
			// Looks up the token saved by an earlier run under the same key, if one exists.
			if (backupState.getFileTokens().containsKey(file.getKey())) {
				token = backupState.getFileToken(file.getKey());
			}

			String fileName = file.getId();
			ByteString fileContent = file.getContent();
			// A tape source always downloads, even when the hint carries inline content.
			if (null == fileContent || ticket.isSourceTapeRepository()) {
				downloadFile(ticket, state, fileName);

				// downloadFile swallows non-stop failures, so existence is the only failure
				// signal. Skipping here leaves this key's token without a hash update from this
				// run.
				if (false == FileUtils.exists(fileName)) {
					PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Missing content for backup related file " + file.getKey());
					continue;
				}
				fileContent = FileUtils.read(fileName);
			}

			final byte[] hash = HashUtils.hash(fileContent);
			// A new file is staged when there is no token, when the hash differs from the last
			// committed one, or when the target is tape or the backup is full. Example: with last
			// = h1, content hash h1, a disk target and an incremental run, nothing is staged and
			// only the current hash is set.
			if (null == token || !HashUtils.test(hash, token.getHashLast()) || ticket.isTargetTapeRepository() || ticket.isFullBackup()) {
				String newFileName = UUID.randomUUID().toString();

				// Downloaded content is moved to the new name, while inline content is written
				// out.
				if (FileUtils.exists(fileName)) {
					// Rename using move operation:
					FileUtils.rename(fileName, newFileName);

					// The rename reports no error of its own, so success is checked by the new
					// file's existence.
					if (false == FileUtils.exists(newFileName)) {
						throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Failed to move " + fileName + " to " + newFileName);
					}
				} else {
					// Store to file:
					FileUtils.store(newFileName, fileContent);
				}

				// Once the bytes are on disk, the hint no longer carries them.
				file.setContent(null);

				if (null != token) {
					// pushFile keeps the previous file id under the new one, so revertRelatedFiles
					// can pop back to it.
					token.pushFile(newFileName).setLabel(file.getLabel());
				} else {
					token = backupState.addFileToken(file.getKey(), file.getLabel(), newFileName);
				}
			}
			// Set even when nothing was staged, so the token survives updateRelatedFiles on
			// commit.
			token.setHashCurrent(hash);
		}
	}

	/**
	 * Stores the backup hint on the state. When the ticket has source VM metadata, the handler's
	 * hint is copied and that metadata is added. Name and instance type are then taken from the
	 * copy job only where the hint lacks them.
	 */
	protected static void prepareSourceMetadata(BackupState backupState, JobTicket ticket, BackupSessionHandler handler) {
		if (null != ticket.getSourceVmMetadata()) {
			final BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder(handler.getHint());
			hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));

			// Fill in missing name and instance type from the backup copy job
			try {
				final BackupCopyJob copyJob = ticket.getBackupCopyJob();

				if (!hint.hasName()) {
					hint.setName(copyJob.getSourceBackupObject().getName());
				}
				if (!hint.hasInstanceType()) {
					hint.setInstanceType(copyJob.getSourceType().toString());
				}
			} catch (Exception ex) {
				// ignore
			}
			backupState.setBackupHint(hint.build());
		} else {
			backupState.setBackupHint(handler.getHint());
		}
	}

	/**
	 * Fetches recovery-point statistics for SaaS backups. It returns without a remote call unless
	 * the state is a BackupState of type SAAS whose statistics are still null. The main read in
	 * doExecute may already have set them.
	 */
	protected static void obtainRPStatForSaaSBO(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		if (!(state instanceof BackupState backupState)) {
			return;
		}
		if (Objects.nonNull(backupState.getStatistics())) {
			return;
		}
		if (!backupState.getBackupType().equals(BackupProtocol.BackupType.SAAS)) {
			return;
		}
		final String sourceBackup = ticket.getSourceBackup();
		final String sourceSavepoint = ticket.getSourceSavepoint();

		// The request id is the ticket uuid, a dash and the next call index, so each remote call
		// gets a distinct id (for example, index 3 gives "<uuid>-3"). The savepoint is passed only
		// for a tape source; otherwise null is sent.
		final PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket.getUuid() + "-" + state.nextRemoteCallIndex(), state, ticket.getSourceTransporter(), ticket.getSourceBackupDataStorage(), sourceBackup, ticket.isSourceTapeRepository()
																																																									? sourceSavepoint
																																																									: null);
		final ExtendedIoHandler handler = new ExtendedIoHandler(request.getId()) {
			@Override
			public void completed(PrimaryProtocol.Status status) throws ActionException {
				super.completed(status);

				// Finds the point whose id equals the source savepoint inside the backup whose id
				// equals the source backup. If either is absent, the statistics stay null.
				final BackupProtocol.RecoveryPoint recoveryPoint = status.getRepository()
						.getBackupsList()
						.stream()
						.filter(n -> Objects.equals(n.getId(), sourceBackup))
						.map(PrimaryProtocol.Status.RepositoryContent.BackupSummary::getPointsList)
						.flatMap(Collection::stream)
						.filter(n -> Objects.equals(n.getId(), sourceSavepoint))
						.findFirst()
						.orElse(null);
				if (Objects.nonNull(recoveryPoint)) {
					backupState.setStatistics(recoveryPoint.getStatistics().toStringUtf8());
				}
			}
		};
		new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3)
				.setConnectRetryInterval(60000, 300000)
				.setIdleTimeout(IDLE_TIMEOUT)
				.send(ticket.getSourceTransporter(), request, ticket.getStopToken());
	}

	/**
	 * Builds the current state for one copy run, either through the SaaS shortcut or through a
	 * full remote read of the source backup. It fills in config, disks or folders, NICs, related
	 * files, metadata, backup type and recovery point, in that order.
	 */
	private void doExecute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		final BackupCopyJob copy = ticket.getBackupCopyJob();

		final BackupState backupState = (BackupState) state;

		final String sourceBackup = ticket.getSourceBackup();
		final String sourceSavepoint = ticket.getSourceSavepoint();

		// The SaaS path makes no remote read and creates exactly one disk.
		if (ticket.isSaasSourceRepository()) {
			// Current disks are cleared first, so only the disk built below remains.
			state.getCurrentDisksState().clear();

			DiskState prev = null;
			// The previous disk is inherited only when the run is neither a full-with-active
			// backup nor forced to an active full. It is the first entry of the previous disks
			// map.
			if (!ticket.isFullWithActiveBackup() && !ticket.forceFullActiveBackup(state)) {
				prev = state.getDisksState().isEmpty()
						? null
						: state.getDisksState().values().iterator().next();
			}
			state.setRecoveryPoint(ticket.getSourceSavepoint());

			String label = copy.getSourceBackupObject().getIdentifier();

			// The config file holds the UTF-8 bytes of the backup object identifier, stored under
			// a random name with its hash kept on the state.
			backupState.setConfig(UUID.randomUUID().toString());
			final ByteString config = ByteString.copyFromUtf8(label);
			backupState.setConfigHash(HashUtils.hash(config));
			FileUtils.store(backupState.getConfig(), config);
			final BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
			if (null != ticket.getSourceVmMetadata()) {
				hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
			}
			backupState.setBackupHint(hint.build());

			DiskState disk = state.newDisk();
			// The uuid, base id, source base and target base come from the previous disk when
			// there is one; otherwise the uuid is the identifier and the base id is a new random
			// value. Both the source current and the target current are the source savepoint.
			disk.setUuid(prev != null ? prev.getUuid() : label)
					.setBaseId(null != prev
							? prev.getBaseId()
							: UUID.randomUUID().toString())
					.setLabel(label)
					.setSourceBase(null != prev
							? prev.getSourceBase()
							: null)
					.setSourceCurrent(state.getRecoveryPoint())
					.setTargetBase(null != prev
							? prev.getTargetBase()
							: null);
			disk.setTargetCurrent(state.getRecoveryPoint())
					.setBaseAction(DiskState.DiffBaseAction.USE);
			state.setCurrentDisk(disk.getUuid(), disk);
			// Returning here means the SaaS path sets no related files, NICs, backup type or
			// extended recovery point.
			return;
		}

		final PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket.getUuid() + "-" + state.nextRemoteCallIndex(), state, ticket.getSourceTransporter(), ticket.getSourceBackupDataStorage(), sourceBackup, sourceSavepoint);
		// Besides its normal parsing, the handler copies the statistics of the matching savepoint
		// into the state, using the same lookup as obtainRPStatForSaaSBO.
		final BackupSessionHandler handler = new BackupSessionHandler(request.getId()) {
			@Override
			public void completed(PrimaryProtocol.Status status) throws ActionException {
				super.completed(status);

				final BackupProtocol.RecoveryPoint recoveryPoint = status.getRepository()
						.getBackupsList()
						.stream()
						.filter(n -> Objects.equals(n.getId(), sourceBackup))
						.map(PrimaryProtocol.Status.RepositoryContent.BackupSummary::getPointsList)
						.flatMap(Collection::stream)
						.filter(n -> Objects.equals(n.getId(), sourceSavepoint))
						.findFirst()
						.orElse(null);
				if (Objects.nonNull(recoveryPoint)) {
					backupState.setStatistics(recoveryPoint.getStatistics().toStringUtf8());
				}
			}
		};
		RemoteConnection connection = new RemoteConnection(ticket.getUuid(), handler);
		connection.setConnectRetries(3)
				.setConnectRetryInterval(60000, 300000)
				.setIdleTimeout(IDLE_TIMEOUT);
		// Adds a total execution limit only for a tape source.
		applyTapeReadDeadline(connection, ticket);
		connection.send(ticket.getSourceTransporter(), request, ticket.getStopToken());

		// A response without a config name is treated as a corrupted backup object.
		if (null == handler.getConfigName()) {
			throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
		}

		logInfo(PluginInfoService.Component.GENERAL, "{0} Read backup: {1}", getClass().getSimpleName(), StringUtils.toStringInline(handler));

		obtainRPStatForSaaSBO(ticket, state);

		// block size:
		state.setCurrentBlockSize(handler.getBlockSize());

		// config file:
		ByteString config = handler.getConfig();
		String configFileName = handler.getConfigName();

		// The config is downloaded when the inline copy is null or empty, or when the source is
		// tape. A download that leaves no file counts as a corrupted backup object.
		if (null == config || config.isEmpty() || (ticket.isSourceTapeRepository())) {
			logInfo(PluginInfoService.Component.GENERAL, "{0} Prepare config: Config is empty or source tape repo => download config file name={1}", getClass().getSimpleName(), configFileName);
			downloadFile(ticket, state, configFileName);
			if (false == FileUtils.exists(configFileName)) {
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
			}
			config = FileUtils.read(configFileName);
			logInfo(PluginInfoService.Component.GENERAL, "{0} Prepare config: Read config from downloaded config file name. Config={1}", getClass().getSimpleName(), config);
		}

		// needConfig starts true for a tape target. It also becomes true when the hash is null,
		// when it differs from the stored config hash, or when the backup is full. Example: stored
		// h, new h, disk target, incremental run gives false.
		boolean needConfig = ticket.isTargetTapeRepository();
		byte[] hash = HashUtils.hash(config);

		if (null != hash) {
			if (!HashUtils.test(hash, backupState.getConfigHash()) || ticket.isFullBackup()) {
				needConfig = true;
			}
		} else { // not valid config file
			needConfig = true;
		}

		// A changed config is staged under a new random name, moved if it was downloaded or
		// written from the inline bytes. An unchanged one keeps the previous config name, and the
		// downloaded copy is deleted.
		if (needConfig) {
			backupState.setConfigHash(null);
			backupState.setConfig(UUID.randomUUID().toString());

			if (FileUtils.exists(configFileName)) {
				// Rename using move operation:
				FileUtils.rename(configFileName, backupState.getConfig());
				// The rename reports no error of its own, so success is checked by the target's
				// existence.
				if (false == FileUtils.exists(backupState.getConfig())) {
					throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Failed to move " + configFileName + " to " + backupState.getConfig());
				}
			} else {
				// Store to file:
				FileUtils.store(backupState.getConfig(), config);
			}
		} else {
			FileUtils.delete(configFileName);
		}
		logInfo(PluginInfoService.Component.GENERAL, "{0} Prepared config: Need config={1}. ConfigId: {2}", getClass().getSimpleName(), needConfig, backupState.getConfig());
		// current disks state
		state.getCurrentDisksState().clear();

		// For a non-tape source that has a previous recovery point, this tries to read that point.
		// Any throwable, or a response without a config name, marks the point as absent. In that
		// case every disk gets a null source base and, below, a fresh target current.
		boolean isPreviousRecoveryPointExistOnSource = true;
		if (!ticket.isSourceTapeRepository() && state.getPreviousRecoveryPoint() != null) {
			// Check whether the previous recovery point is still readable on the source
			BackupSessionHandler previousSourceSpHandler = null;
			final PrimaryProtocol.Request.Builder requestPreviousSourceSp = BackupProtocolUtils.readBackupRequest(ticket, state, ticket.getSourceTransporter(), ticket.getSourceBackupDataStorage(), ticket.getSourceBackup(), state.getPreviousRecoveryPoint());
			try {
				previousSourceSpHandler = new BackupSessionHandler(requestPreviousSourceSp.getId());
				new RemoteConnection(ticket.getUuid(), previousSourceSpHandler).setConnectRetries(3)
						.setConnectRetryInterval(60000, 300000)
						.setIdleTimeout(IDLE_TIMEOUT)
						.send(ticket.getSourceTransporter(), requestPreviousSourceSp, ticket.getStopToken());
				if (null == previousSourceSpHandler.getConfigName()) {
					previousSourceSpHandler = null;
				}
			} catch (Throwable ignore) {
				previousSourceSpHandler = null;
			}
			isPreviousRecoveryPointExistOnSource = previousSourceSpHandler != null;
		}
		// Folder-based backups key each entry by the folder label, while disk backups key by the
		// disk map id. Both rebuild state the same way.
		if (ticket.isFolderBased()) {
			for (String id : handler.getFolders().keySet()) {
				final BackupSessionHandler.FolderHint hint = handler.getFolders().get(id);

				String uuid = hint.getLabel();

				DiskState prev = null;
				// The previous entry is inherited under the same active-full conditions as the
				// SaaS path, matched by uuid.
				if (!ticket.isFullWithActiveBackup() && !ticket.forceFullActiveBackup(state)) {
					prev = state.getDisksState().values()
							.stream()
							.filter(val -> val.getUuid().equals(uuid))
							.findFirst()
							.orElse(null);
				}

				DiskState disk = state.newDisk();
				disk.setUuid(uuid)
						.setBaseId(null != prev
								? prev.getBaseId()
								: UUID.randomUUID().toString())
						.setLabel(hint.getLabel())
						.setSourceBase(null != prev && isPreviousRecoveryPointExistOnSource
								? prev.getSourceBase()
								: null)
						.setSourceCurrent(hint.getFolder())
						.setTargetBase(null != prev
								? prev.getTargetBase()
								: null)
						.setCapacity(hint.getCapacity())
						.setCount(hint.getCount())
						.setFullCapacity(hint.getFullCapacity())
						.setFullCount(hint.getFullCount());

				// An entry with a null or empty folder gets no base action and no target current.
				if (null != hint.getFolder() && !hint.getFolder().isEmpty()) {
					// When the current folder equals the inherited source base and the backup is
					// not full, the entry is marked processed with no new target. Otherwise it
					// gets a random target current. A null source base never matches.
					if (disk.getSourceCurrent().equals(disk.getSourceBase()) && !ticket.isFullBackup()) {
						// source base == current disk
						disk.setBaseAction(DiskState.DiffBaseAction.USE);
						disk.setProcessed(true);
					} else {
						// source base <> current disk
						String targetCurrent = UUID.randomUUID().toString();

						disk.setTargetCurrent(targetCurrent);
						disk.setBaseAction(DiskState.DiffBaseAction.USE);
					}
				}

				state.setCurrentDisk(disk.getUuid(), disk);
			}
		} else {
			for (String id : handler.getDisksMap().keySet()) {
				// Each disk hint becomes one current disk keyed by the map id.
				final BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);

				DiskState prev = null;
				if (!ticket.isFullWithActiveBackup() && !ticket.forceFullActiveBackup(state)) {
					prev = state.getDisksState().values()
							.stream()
							.filter(val -> val.getUuid().equals(id))
							.findFirst()
							.orElse(null);
				}

				DiskState disk = state.newDisk();
				disk.setUuid(id)
						.setBaseId(null != prev
								? prev.getBaseId()
								: UUID.randomUUID().toString())
						.setLabel(hint.getLabel())
						.setSourceBase(null != prev && isPreviousRecoveryPointExistOnSource
								? prev.getSourceBase()
								: null)
						.setSourceCurrent(hint.getDisk())
						.setCapacity(hint.getCapacity())
						.setTargetBase(null != prev
								? prev.getTargetBase()
								: null)
						.setControllerType(null != prev
								? prev.getControllerType()
								: null)
						.setSectorSize(hint.getSectorSize());

				// An entry with a null or empty disk gets no base action and no target current.
				if (null != hint.getDisk() && !hint.getDisk().isEmpty()) {
					// Same rule as for folders: an unchanged disk is marked processed, and a
					// changed disk, or any disk in a full backup, gets a new random target
					// current.
					if (disk.getSourceCurrent().equals(disk.getSourceBase()) && !ticket.isFullBackup()) {
						// source base == current disk
						disk.setBaseAction(DiskState.DiffBaseAction.USE);
						disk.setProcessed(true);
					} else {
						// source base <> current disk
						String targetCurrent = UUID.randomUUID().toString();

						disk.setTargetCurrent(targetCurrent);
						disk.setBaseAction(DiskState.DiffBaseAction.USE);
					}
				}

				state.setCurrentDisk(disk.getUuid(), disk);
			}
		}

		// Disks from the previous state that are absent from this read get a skip entry whose
		// DISCARD action keeps only the uuid and base id.
		for (Iterator<? extends DiskState> iterator = state.getDisksState().values().iterator(); iterator.hasNext(); ) {
			final DiskState disk = iterator.next();

			if (false == state.getCurrentDisksState().containsKey(disk.getUuid())) {
				if (ticket.isFolderBased()) {
					PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Folder \"{0}\" is removed from backup", disk.getSourceBase());
				} else {
					PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Disk \"{0}\" is removed from backup", disk.getSourceBase());
				}

				state.setCurrentDisk(disk.getUuid(), state.newDisk()
						.setUuid(disk.getUuid())
						.setShouldSkip(true)
						.setBaseId(disk.getBaseId())
						.setBaseAction(DiskState.DiffBaseAction.DISCARD));
			}
		}
		// Each reported NIC is added to the state with its MAC and addresses.
		for (BackupSessionHandler.NicHint nic : handler.getNicsMap().values()) {
			backupState.addNicState(new NicState(nic.getLabel())
					.setMac(nic.getMac())
					.setPrivateIp(nic.getPrivateIp())
					.setPublicIp(nic.getPublicIp()));
		}
		logInfo(PluginInfoService.Component.GENERAL, "{0} Prepared disk={1}, folders: {2}, nic: {3}", getClass().getSimpleName(), StringUtils.toStringInline(state.getCurrentDisksState()), StringUtils.toStringInline(state.getCurrentDisksState()), StringUtils.toStringInline(backupState.getNicsState()));
		// related files:
		prepareRelatedFiles(handler.getFiles(), ticket, state);
		logInfo(PluginInfoService.Component.GENERAL, "{0} Prepared related files={1}", getClass().getSimpleName(), StringUtils.toStringInline(backupState.getFileTokens()));

		prepareSourceMetadata(backupState, ticket, handler);
		logInfo(PluginInfoService.Component.GENERAL, "{0} Prepared source metadata: {1}", getClass().getSimpleName(), StringUtils.toStringInline(backupState.getBackupHint()));

		// The backup type is taken from this read, after obtainRPStatForSaaSBO has already checked
		// the type held in the state.
		backupState.setBackupType(handler.getType());

		// SetRecoveryPoint:
		if (ticket.isTargetTapeRepository()) {
			state.setRecoveryPoint(StringUtils.buildExtendedSavepoint(copy.getSourceSavepointIdentifier(), UUID.randomUUID().toString()));
		} else {
			state.setRecoveryPoint(copy.getSourceSavepointIdentifier());
		}
		logInfo(PluginInfoService.Component.GENERAL, "{0} Prepared finished: backup type={1}, recovery point={2}", getClass().getSimpleName(), backupState.getBackupType(), state.getRecoveryPoint());
	}

	// Caps the total execution time of reads from a source tape repository
	static void applyTapeReadDeadline(RemoteConnection connection, JobTicket ticket) {
		if (ticket.isSourceTapeRepository()) {
			// Other sources keep the connection's default execution limit.
			connection.setMaxExecTimeout(PluginInfoService.getService().getTapeReadObjectMaxExecTimeout());
		}
	}

	// Maps a command timeout on a source tape read to a tape notification
	static void mapTapeReadTimeout(JobTicket ticket, ActionException ex) {
		if (ticket.isSourceTapeRepository()) {
			// The configured limit is multiplied by 1000 before formatting; for example, 600
			// becomes 600000. For a non-tape source, no event is attached.
			ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.source(), TapeUtils.buildSourceTapeHint(ticket), LocalizedStringHint.of("services.tape.reason.read.timeout", TimeUtils.prettyDuration(PluginInfoService.getService().getTapeReadObjectMaxExecTimeout() * 1000L))));
		}
	}

	@Override
	public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		// A stop is rethrown unchanged. Any other ActionException gets an event chosen by its
		// reason and is then rethrown. Reasons not listed keep their existing event, and runtime
		// errors pass through untouched.
		try {
			doExecute(ticket, state);
		} catch (StoppedActionException ex) {
			throw ex;
		} catch (ActionException ex) {
			// Set exception`s event id:
			switch (ex.getReason()) {
				case INVALID_ADDRESS, TRANSPORTER_CONNECTION_REFUSED, TRANSPORTER_CONNECTION_TIMEDOUT, TRANSPORTER_CONNECTION:
					// Passes both error12 and error184 to TapeUtils.setExceptionID for connection
					// failures.
					TapeUtils.setExceptionID(ticket, ex, NotificationService.ID.error12, NotificationService.ID.error184);
				break;

				case TRANSPORTER_BACKUP_REPOSITORY_INVALID, TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED, TRANSPORTER_BACKUP_REPOSITORY_METADATA:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
				break;
				case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
				break;
				case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
				break;
				case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT, TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
				break;
				case TRANSPORTER_BACKUP_REPOSITORY_PERM, TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
				break;
				case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
				break;
				case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
				break;
				case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
				break;

				// Storages::
				case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
				break;
				case TRANSPORTER_BACKUP_OBJECT_MISSING:
					// A tape source also adds the source tape hint to the event.
					if (ticket.isSourceTapeRepository()) {
						ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source(), TapeUtils.buildSourceTapeHint(ticket)));
					} else {
						ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
					}
				break;
				case TRANSPORTER_BACKUP_OBJECT_RP_MISSING, TRANSPORTER_BACKUP_DISK_CORRUPTED:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
				break;
				case TRANSPORTER_INTERNAL_ERROR, TRANSPORTER_RESOURCES_ERROR, TRANSPORTER_PROTOCOL_ERROR:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
				break;
				case TRANSPORTER_COMMAND_TIMEOUT:
					mapTapeReadTimeout(ticket, ex);
				break;

				// Tape base
				case TAPE_MEDIA_DEVICE_BUSY:
				case TAPE_DRIVE_BUSY:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.source(), TapeUtils.buildSourceTapeHint(ticket), LocalizedStringHint.of("services.tape.reason.drive.busy")));
				break;
				// Falls through, so a bad repository id is reported the same way as a bad format.
				case TAPE_BAD_FORMAT:
				case TAPE_BAD_REPO_ID:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error224, ex, RoleHint.source(), TapeUtils.buildSourceTapeHint(ticket)));
				break;
				case TAPE_DEVICE_IO_ERROR:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error252, ex, RoleHint.source(), TapeUtils.buildSourceTapeHint(ticket), LocalizedStringHint.of("services.tape.reason.device.i.o.error")));
				break;
				case TAPE_DEVICE_HARDWARE_ERROR:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.source(), TapeUtils.buildSourceTapeHint(ticket), LocalizedStringHint.of("services.tape.reason.device.hardware.error")));
				break;
				case TAPE_MEDIUM_ERROR:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.source(), TapeUtils.buildSourceTapeHint(ticket), LocalizedStringHint.of("services.tape.reason.medium.error")));
				break;
				case TAPE_DEVICE_INTERFACE_ERROR:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.source(), TapeUtils.buildSourceTapeHint(ticket), LocalizedStringHint.of("services.tape.reason.device.interface.error")));
				break;
				case TAPE_DRIVE_EMPTY:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.source(), TapeUtils.buildSourceTapeHint(ticket), LocalizedStringHint.of("services.tape.reason.drive.empty")));
				break;
				case DEVICE_REQUIRES_CLEANING:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.source(), TapeUtils.buildSourceTapeHint(ticket), LocalizedStringHint.of("services.tape.reason.device.requires.cleaning")));
				break;
				case TAPE_CARTRIDGE_PROTECTED:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.source(), TapeUtils.buildSourceTapeHint(ticket), LocalizedStringHint.of("services.tape.reason.cartridge.write.protected")));
				break;
				case TAPE_DEVICE_NOT_OPENED:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.source(), TapeUtils.buildSourceTapeHint(ticket), LocalizedStringHint.of("services.tape.reason.device.not.opened.error")));
				break;
				case TAPE_IS_FULL:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error228, ex, RoleHint.source(), TapeUtils.buildSourceTapeHint(ticket), LocalizedStringHint.of("services.tape.reason.cartridge.full")));
				break;
			}

			throw ex;
		}
	}

	/**
	 * Deletion must come before updateRelatedFiles, because tokens without a current hash are
	 * dropped there and their files would otherwise never be deleted.
	 */
	@Override
	public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		flushFiles(ticket, (BackupState) state);
		logInfo(PluginInfoService.Component.GENERAL, "{0} Flushed files: config{1}, files={2}", getClass().getSimpleName(), ((BackupState) state).getConfig(), StringUtils.toStringInline(((BackupState) state).getFileTokens()));

		updateRelatedFiles(ticket, (BackupState) state);
		logInfo(PluginInfoService.Component.GENERAL, "{0} Updated related files: files={1}", getClass().getSimpleName(), StringUtils.toStringInline(((BackupState) state).getFileTokens()));
	}

	/**
	 * Deletion must come before revertRelatedFiles, so that the file ids staged in this run are
	 * the ones deleted. Reverting first would point tokens back at the previous files, and those
	 * would be deleted instead.
	 */
	@Override
	public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		flushFiles(ticket, (BackupState) state);
		logInfo(PluginInfoService.Component.GENERAL, "{0} Flushed files: config{1}, files={2}", getClass().getSimpleName(), ((BackupState) state).getConfig(), StringUtils.toStringInline(((BackupState) state).getFileTokens()));

		revertRelatedFiles(ticket, (BackupState) state);
		logInfo(PluginInfoService.Component.GENERAL, "{0} Reverted related files: files={1}", getClass().getSimpleName(), StringUtils.toStringInline(((BackupState) state).getFileTokens()));
	}
}
