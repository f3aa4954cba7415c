/*
 * Runs the data-transfer phase of a file-level backup and maps its failures to notification
 * events. doExecute names target folders, reconciles differential bases on runs that are not the
 * first, and counts transfer cycles. It can rebuild bases for a mapped target backup object, then
 * loops: it builds a BACKUP request for the remaining folders and sends it until none are left.
 * When changes tracking is on, each pass first rebuilds marked bases and synchronizes bases;
 * folders that cannot be synchronized are reset and recorded in resetFolders, and the request is
 * rebuilt. The linkBase and mergeBase flags set in doExecute shape every pair built by
 * commonFolderPair; commit stores processed folders for the next run, and cleanup sends a
 * cleanup-flagged request.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.fileLevel.FileLevelBackupJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.FolderBaseSync;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.FileLevelBackupState;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.FolderDataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class SynchronizeFileLevelFoldersAction extends DataActionBase {

	/**
	 * Set to true at the start of every doExecute; while true, commonFolderPair sends a folder's
	 * non-empty target base as the pair's parent.
	 */
	private boolean linkBase = false;
	/**
	 * Assigned only for stream or tape targets in doExecute, otherwise it keeps its earlier value;
	 * it adds the merge flag only when a parent is linked.
	 */
	private boolean mergeBase = false;
	// Folders flagged during the current backup whose differential base could not be synchronized;
	// their bases are reset and re-read in full for the remainder of this backup.
	private final Set<String> resetFolders = new HashSet<>();

	/**
	 * Returns a pair of source and target/base folders for the disk
	 */
	protected PrimaryProtocol.Request.FoldersPair.Builder commonFolderPair(DiskState folder, int tag, ExecutionState<?>state, JobTicket ticket) {
		PrimaryProtocol.Request.FoldersPair.Builder pair = PrimaryProtocol.Request.FoldersPair.newBuilder();

		// The pair's id is the folder's base id and its tag is the caller's tag; folders are
		// matched back to pairs by this tag in doExecute and syncBasesBeforeTransfer.
		pair.setId(folder.getBaseId());
		pair.setTag(tag);
		pair.setSrcPath(folder.getSourceCurrent());
		pair.setDstPath(folder.getTargetCurrent());

		int flags = 0;
		// A parent is linked only when linkBase is set and the target base is non-null and
		// non-empty; for example, base "b1" with mergeBase false gives dstParent "b1" and flags 0,
		// and with mergeBase true the flags carry the merge bit.
		if (linkBase && null != folder.getTargetBase() && false == folder.getTargetBase().isEmpty()) {
			pair.setDstParent(folder.getTargetBase());
			if (mergeBase) {
				flags |= PrimaryProtocolExtender.diskMergeParentFlag();
			}
		}

		pair.setFlagsPort(flags);

		// The folder's next sector is sent as the last good point, so the transfer can resume from
		// where the folder's state says it stopped.
		pair.setLastGoodPoint(folder.getNextSector());

		// The folder's own sector size takes priority over the state's current one; if both are
		// null, no sector size is set and the null is still passed to getCurrentMaxBlockSectors
		// below.
		Integer sectorSize = folder.getSectorSize();
		if (sectorSize == null) {
			sectorSize = state.getCurrentSectorSize();
		}
		if (sectorSize != null) {
			pair.setSectorSize(sectorSize);
		}

		if (state.getCurrentBlockSize() != null) {
			// converts desired total block size into sector count
			pair.setBlockSectors(state.getCurrentMaxBlockSectors(sectorSize));
		}

		// Signing is the last step, after every field of the pair is filled in, using the key
		// returned by pairPreShareKey for this state.
		super.signFoldersPair(pair, pairPreShareKey(state));

		return pair;
	}

	/**
	 * Executes the folder data transfer and maps transport failures to notification events
	 */
	public void execute(JobTicket ticket, ExecutionState<?>state) throws ActionException {
		// The casts assume a physical ticket and file-level state; a ticket or state of another
		// type fails with ClassCastException, which skips the event mapping below.
		try {
			doExecute((PhysicalJobTicket)ticket, (FileLevelBackupState)state);
		} catch (StoppedActionException ex) {
			throw ex;
		} catch (ActionException ex) {
			// Each failure reason picks a notification ID and, for most, a role hint naming the
			// side to report; reasons not listed fall to the default and are rethrown with
			// whatever event they already carry.
			switch (ex.getReason()) {
				case INVALID_ADDRESS:
				case TRANSPORTER_CONNECTION_REFUSED:
				case TRANSPORTER_CONNECTION_TIMEDOUT:
				case TRANSPORTER_CONNECTION:
					// For plain connection failures, the hint passed to detectTransporterRoleHint
					// is target when connecting in reverse and source otherwise; direct-connect
					// tickets get novpn12 instead of error13.
					if (ticket.hasDirectConnectTransporter()) {
						ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn12, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
					} else {
						ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
					}
					break;
				case TRANSPORTER_PROXY_HOST_CONNECTION:
					// A proxy host connection failure flips that choice: source in reverse mode,
					// target otherwise.
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
					break;

				case TRANSPORTER_PROXY_HOST_TIMEOUT:
				case TRANSPORTER_PROXY_PROTOCOL_ERROR:
					if (ticket.hasDirectConnectTransporter()) {
						ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.target()));
					} else {
						ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
					}
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
				case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
				case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.target()));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.target()));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.target()));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
				case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.target()));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_PERM:
				case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.target()));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.target()));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.target()));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
				case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error135, ex, RoleHint.target()));
					break;

				case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
				case TRANSPORTER_BACKUP_DISK_CORRUPTED:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
					break;

				case TRANSPORTER_BACKUP_OBJECT_MISSING:
				case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
					break;
					
				case TRANSPORTER_BACKUP_REPOSITORY_IO:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.target()));
					break;
					
				case TRANSPORTER_INTERNAL_ERROR:
				case TRANSPORTER_RESOURCES_ERROR:
				case TRANSPORTER_PROTOCOL_ERROR: {
					// For these three reasons, the side comes from the endpoint recorded in the
					// exception: the target hint only when it is TARGET_ENDPOINT, else the source
					// hint.
					final boolean onTarget = PrimaryProtocolExtender.ErrorEndpoint.TARGET_ENDPOINT == ex.getErrorEndpoint();
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, onTarget ? RoleHint.target() : RoleHint.source()));
				}
				break;

				case TRANSPORTER_DATA_TRANSFER_ERROR:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error324, ex));
					break;
					
				case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
				case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
					break;
					
				case TRANSPORTER_SOURCE_OBJECT_OPEN:
				case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
				case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
				case TRANSPORTER_SOURCE_OBJECT_IO:
				case TRANSPORTER_SOURCE_OBJECT_LISTING:
				case TRANSPORTER_SOURCE_OBJECT_GENERIC:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
					break;
				case TRANSPORTER_SNAPSHOT_OPERATION_FAILED:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error254, ex));
					break;
				
				case TRANSPORTER_SOURCE_HOST_CONNECTION:
					// Only direct-connect tickets get an event here; for other tickets the
					// exception is rethrown with no event set by this method.
					if (ticket.hasDirectConnectTransporter()) {
						ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
					}
					break;
					
				default:
					break;
			}

			// The exception is always rethrown, so this method only decorates failures and never
			// swallows them.
			throw ex;
		}
	}

	private void doExecute(PhysicalJobTicket ticket, FileLevelBackupState state) throws ActionException {
		final FileLevelBackupJob backup = ticket.getFileLevelBackupJob();

		this.linkBase = true;
		// Cleared at the start of each execution so folders reset on an earlier execution are
		// offered for synchronization again, and so the first reset here posts its notification.
		this.resetFolders.clear();

		if (ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository()) {
			// For streaming, merge base into the requested archive
			this.mergeBase = ticket.isFullWithBackupMerge();
		}
		// Inherited flag read by createBackupRequest to decide whether cipher parameters are
		// added.
		this.hasEncryptedTarget = ticket.useBackupEncryption();

		// Assign target folders and check that at least one folder is to be processed.
		boolean isEmpty = true;
		// Skipped folders get no target name and do not count; a folder that already has a target
		// name keeps it, so only folders without one get a fresh random UUID.
		for (DiskState folderState : state.getCurrentDisksState().values()) {
			if (folderState.shouldSkip()) {
				continue;
			}
			if (folderState.getTargetCurrent() == null) {
				folderState.setTargetCurrent(UUID.randomUUID().toString());
			}
			isEmpty = false;
		}

		// Reached when the map is empty or every folder is skipped; the action fails with
		// EMPTY_FOLDERS_SET and the "empty" event.
		if (isEmpty) {
			throw new ActionException(ActionException.FailureReason.EMPTY_FOLDERS_SET).setEvent(ticket.getEvent().create(NotificationService.ID.empty));
		}

		if (!state.isFirstRun()) {
			// Reconcile differential bases of the folders before transfer cycles are computed.
			reconcileFolderBases(ticket, state);
		}

		// Counted after reconciliation, since reconciliation can change the folders' bases.
		int transferCycles = calculateTransferCycles(ticket, state);

		// The rebuild path runs only on a first run with a target backup object whose mapping is
		// not yet complete; the total cycle count adds rebuild cycles, for example 3 transfer plus
		// 2 rebuild gives 5.
		if (state.isFirstRun() && null != backup.getTargetBackupObject() && false == state.isMappingCompleted()) {
			state.getStateInfo().setDataTransferCycles(transferCycles + calculateRebuildCycles(ticket, state));

			PrimaryProtocol.Request.Endpoint.Builder target =  PrimaryProtocol.Request.Endpoint.newBuilder()
				.setRepository(BackupProtocolUtils.buildRepository(backup.getTargetBackupRepository()))
					.setBackup(
						PrimaryProtocol.Request.BackupInfo.newBuilder()
							.setId(backup.getTargetBackupObject().getIdentifier())
							.addPoints(state.getRecoveryPoint()));

			rebuildBases(ticket, state, target.build());

			// Marking the mapping complete keeps a later run from entering this rebuild path
			// again.
			state.setMappingCompleted();
		} else if (transferCycles > 1) {
			state.getStateInfo().setDataTransferCycles(transferCycles);
		}

		// Each pass builds a fresh request from the current state, so which folders are sent
		// depends on how the state changed during the previous pass.
		while (state.hasCurrentDisksToProcess()) {
			final PrimaryProtocol.Request.Builder request = createBackupRequest(ticket, state, false);
			// This break ends the loop when no folders are left to send even though
			// hasCurrentDisksToProcess still reports work; without it the loop would not end.
			if (request.getFoldersCount() == 0) {
				PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of folders, no more folders to process on current run");
				break;
			}
			if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
				// Rebuild bases of folders marked for rebuild
				final List<DiskState> rebuild = new ArrayList<>();
				for (PrimaryProtocol.Request.FoldersPair pair : request.getFoldersList()) {
					// Pairs are matched to folders by tag, taking the first match; a pair with no
					// matching folder is skipped.
					final DiskState folder = state.getCurrentDisksState().values().stream().filter(val -> val.getTag() == pair.getTag()).findFirst().orElse(null);
					if (null == folder) {
						continue;
					}
					if (DiskState.DiffBaseAction.REBUILD == folder.getBaseAction()) {
						rebuild.add(folder);
					}
				}
				if (!rebuild.isEmpty()) {
					rebuildBase(ticket, state, request.getTarget(), rebuild);
				}

				// When folders were reset, the current request holds stale pairs, so the loop
				// starts over and builds a new one instead of transferring.
				if(syncBasesBeforeTransfer(ticket, state, request)) {
					continue;
				}
			}

			transfer(ticket, request, state);
		}

		// Reached both when no folders remain and through the empty-request break.
		state.getStateInfo().finishedDataTransfer();
	}

	/**
	 * Brings differential bases in step with their parents before a transfer. Returns {@code true}
	 * when folders were reset and the request has to be built again.
	 */
	boolean syncBasesBeforeTransfer(JobTicket ticket, ExecutionState<?> state, PrimaryProtocol.Request.Builder request) throws ActionException {
		// Merge tickets synchronize through the merge path and never ask for the request to be
		// rebuilt.
		if (ticket.isFullWithBackupMerge()) {
			syncFolderBasesForMerge(ticket, state, request);
			return false;
		}

		final List<PrimaryProtocol.Request.FoldersPair> pairs = new ArrayList<>();

		// Folders already reset during this backup are not offered for synchronization again.
		for (PrimaryProtocol.Request.FoldersPair pair : request.getFoldersList()) {
			boolean reset = false;

			for (DiskState folder: state.getCurrentDisksState().values()) {
				// The flag is OR-ed across all folders, so a pair is excluded if any folder with
				// its tag is already in resetFolders.
				reset |= folder.getTag() == pair.getTag() && resetFolders.contains(folder.getUuid());
			}

			if (!reset) {
				pairs.add(pair);
			}
		}

		// SyncUpFolderInStep works through the source transporter on the filtered pairs, and the
		// set it returns decides which folders are reset.
		return resetUnsyncedFolders(ticket, state, DifferentialBaseHelper.SyncUpFolderInStep(ticket, state, ticket.getSourceTransporter(), pairs));
	}

	/**
	 * Resets every folder flagged by {@link FolderBaseSync#foldersToReset} and discards its orphaned
	 * base. Returns {@code true} when at least one folder was reset.
	 */
	private boolean resetUnsyncedFolders(JobTicket ticket, ExecutionState<?>state, Set<String> unsynced) {
		final List<DiskState> folders = FolderBaseSync.foldersToReset(state.getCurrentDisksState().values(), unsynced);

		if (folders.isEmpty()) {
			return false;
		}

		// Captured before any folder is added, so the diff1 notification is posted once per
		// execution, at the first reset, however many passes reset folders.
		final boolean firstReset = resetFolders.isEmpty();

		for (DiskState folder: folders) {
			// Recording the UUID keeps this folder out of later synchronization attempts in
			// syncBasesBeforeTransfer during this execution.
			resetFolders.add(folder.getUuid());

			PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
					"Differential base \"{0}\" of folder \"{1}\" could not be put in step with its parent recovery point; the folder is re-read in full on this run.",
					folder.getOriginalBaseId(), folder.getLabel());

			// resetFolder returns the base id the folder no longer uses; its parent link is
			// invalidated first and the base is then discarded.
			final String orphanedBaseId = FolderBaseSync.resetFolder(folder);
			DifferentialBaseHelper.InvalidateFolderParent(ticket, orphanedBaseId);
			discardOrphanedBase(ticket, state, orphanedBaseId);
		}

		if (firstReset) {
			ticket.getEvent().create(NotificationService.ID.diff1).post();
		}

		return true;
	}

	/**
	 * Folder bases are kept in step for folder-based tickets.
	 */
	protected boolean keepsFolderBaseInStep(JobTicket ticket) {
		// Returns the ticket's folder-based flag unchanged.
		return ticket.isFolderBased();
	}

	/**
	 * Stores the processed folders, with their target bases, as the state for the next run
	 */
	@Override
	public void commit(JobTicket ticket, ExecutionState<?>state) throws ActionException {
		// The base commit runs first, then the stored folder state is replaced as a whole.
		super.commit(ticket, state);

		// The stored map is cleared, so skipped folders and folders without a current source path
		// are dropped from the next run's state.
		state.getDisksState().clear();
		for (DiskState folder : state.getCurrentDisksState().values()) {
			if (false == folder.shouldSkip() && null != folder.getSourceCurrent()) {
				// The target base is checked and set before the folder is stored, so the next run
				// reads it as the folder's base.
				checkAndSetTargetBase(ticket, state, folder);
				state.setDiskState(folder.getUuid(), folder);
			}
		}
	}

	public void cleanup(JobTicket ticket, ExecutionState<?>state) throws ActionException {
		// With no current folders there is nothing to clean up, and no connection is made.
		if (state.getCurrentDisksState().isEmpty()) {
			return;
		}

		// The cleanup flag is passed on to transferRequest so the request is built for cleanup
		// rather than transfer.
		final PrimaryProtocol.Request.Builder request = createBackupRequest((PhysicalJobTicket)ticket, (FileLevelBackupState)state, true);
		if (request.getFoldersCount() == 0) {
			return;
		}

		final DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);
		final RemoteConnection transport = new RemoteConnection(ticket.getJob().getUuid(), handler);
		// Cleanup uses one connect attempt, 60 as both write and idle timeout, and a null stop
		// token, and identifies the connection by the job UUID instead of the ticket UUID.
		transport.setConnectRetries(1).setWriteTimeout(60).setIdleTimeout(60).send(getTransporter(ticket, state), request, null);
	}
	
	/**
	 * Builds protobuf request based on stored state and task
	 */
	private PrimaryProtocol.Request.Builder createBackupRequest(PhysicalJobTicket ticket, FileLevelBackupState state, boolean cleanup) throws ActionException {
		// The backup id comes from the state, so every request of the run addresses the same
		// backup.
		final PrimaryProtocol.Request.BackupInfo.Builder backupBuilder = PrimaryProtocol.Request.BackupInfo.newBuilder()
			.setId(state.getBackupId());

		// The source is a raw endpoint with the force-limit-mode flag and the ticket's source
		// bandwidth limit.
		final PrimaryProtocol.Request.Endpoint.Builder source = PrimaryProtocol.Request.Endpoint.newBuilder()
			.setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder()
				.setFlags(PrimaryProtocolExtender.forceLimitModeFlag()))
			.setBandwidthLimit(ticket.getSourceBandwidthLimit());

		final PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
			.setRepository(BackupProtocolUtils.buildRepository(ticket.getTargetRepository()))
			.setBackup(backupBuilder)
			.setBandwidthLimit(ticket.getTargetBandwidthLimit());

		// The header and the folder set come from transferRequest with the BACKUP command code;
		// source and target endpoints are attached afterwards.
		final PrimaryProtocol.Request.Builder request = transferRequest(PrimaryProtocolExtender.Command.BACKUP.getCode(), ticket, state, cleanup)
				.setSource(source)
				.setTarget(target);

		// Cipher parameters are added only for encrypted targets; in reverse-connect mode the
		// source side is prepared as well, from a builder made from the request's source cipher.
		if (hasEncryptedTarget) {
			setupBackupCipherParams(ticket, state, source, target, request, state.getBackupId());

			if (state.shouldReverseConnect()) {
				this.prepareSourceSideEncryption(ticket, state, request.getSource().getCipher().toBuilder());
			}
		}

		return request;
	}

	@Override
	protected DataTransferSessionHandler createDataTransferSessionHandler(JobTicket ticket, PrimaryProtocol.Request.Builder request, ExecutionState<?> state) {
		return new FolderDataTransferSessionHandler(request.getId(), ticket.getProgress(), state);
	}

	protected PrimaryProtocol.Request.Builder commonTransferHeader(int command, JobTicket ticket, ExecutionState<?>state, boolean cleanup) throws ActionException {
		// The request id is the ticket UUID, "-", and the state's next remote call index, so each
		// call gets a distinct id such as "<uuid>-3".
		final PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
			.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
			.setCommand(command);

		int flags = commonTransferFlags(command, ticket, state, cleanup);
		request.setFlags(flags);

		commonTransferProxy(command, ticket, state, request);

		return request;
	}

	@Override
	protected void commonTransferProxy(int command, JobTicket ticket, ExecutionState<?>state, PrimaryProtocol.Request.Builder request) throws ActionException {
		// In reverse-connect mode, data ports come from the target transporter and the proxies are
		// set up for the source side; otherwise both come from the other side.
		if (state.shouldReverseConnect()) {
			request.setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
				.setRangeStart(ticket.getTargetTransporter().getDataPortRangeStart())
				.setRangeEnd(ticket.getTargetTransporter().getDataPortRangeEnd()));

			PrimaryProtocol.Request.ProxyEndpoint.Builder proxy = null;
			// A single-transporter ticket has no direct-connect transporter here, so tr stays
			// null.
			Transporter tr = ticket.isSingleTransporter() ? null : ticket.getSourceDirectConnectTransporter();
			if (ticket.shouldAddDCTransferProxy(state.shouldReverseConnect())) {
				// With a usable key the proxy is signed for PROXY_CONNECT with the request id;
				// without one an unsigned, empty proxy builder is used.
				if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
					proxy = ProtobufRequestUtils.signedProxy(request.getId(), PROXY_CONNECT, tr.getKey()); // connect to server on source side
				} else {
					proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
				}
				// The thumbprint is copied only when the transporter has a fingerprint.
				if (null != tr.getFingerprint()) {
					proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
				}

				setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForSourcePassive(), ticket.isUseInternalIpForSourcePassive(tr));

				request.addProxy(proxy);
			}

			// The source transporter proxy is always added, after any direct-connect proxy, and is
			// signed with the request's own command instead of PROXY_CONNECT.
			tr = ticket.getSourceTransporter();
			proxy = null;
			if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
				proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey()); // backup/restore query on source side
			} else {
				proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
			}
			if (null != tr.getFingerprint()) {
				proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
			}

			setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForSourcePassive(), ticket.isUseInternalIpForSourcePassive(tr));

			request.addProxy(proxy);
		} else {
			request.setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
				.setRangeStart(ticket.getSourceTransporter().getDataPortRangeStart())
				.setRangeEnd(ticket.getSourceTransporter().getDataPortRangeEnd()));

			PrimaryProtocol.Request.ProxyEndpoint.Builder proxy = null;
			Transporter tr = ticket.isSingleTransporter() ? null : ticket.getTargetDirectConnectTransporter();
			if (ticket.shouldAddDCTransferProxy(state.shouldReverseConnect())) {
				if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
					proxy = ProtobufRequestUtils.signedProxy(request.getId(), PROXY_CONNECT, tr.getKey()); // connect to server on target side
				} else {
					proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
				}
				if (null != tr.getFingerprint()) {
					proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
				}

				setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForTargetPassive(), ticket.isUseInternalIpForTargetPassive(tr));

				request.addProxy(proxy);
			}

			tr = ticket.getTargetTransporter();
			proxy = null;
			// The target transporter proxy is added only when its host string differs from the
			// source transporter's host; on the same host no second proxy is added.
			if (false == tr.getHost().equals(ticket.getSourceTransporter().getHost())) {
				if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
					proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey()); // backup/restore query on target side
				} else {
					proxy = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
				}
				if (null != tr.getFingerprint()) {
					proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
				}

				setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(), ticket.isUsePublicIpForTargetPassive(), ticket.isUseInternalIpForTargetPassive(tr));

				request.addProxy(proxy);
			}
		}
	}

	@Override
	protected void transfer(JobTicket ticket, PrimaryProtocol.Request.Builder request, ExecutionState<?>state) throws ActionException {
		// The full request dump is logged before sending, tagged with the job UUID and this
		// class's simple name.
		logInfo(
				PluginInfoService.Component.GENERAL,
				"[{0}] {1} Data transfer request: {2}", ticket.getJob().getUuid(), this.getClass().getSimpleName(), PluginInfoService.getService()
						.getRequestDump(request));

		final DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);
		try {
			Transporter transporter = getTransporter(ticket, state);
			// Only for file-level backup jobs that do not connect in reverse, the job's proxy
			// info, when present, is copied onto the transporter info before sending.
			if (ticket.getJob() instanceof FileLevelBackupJob && !state.shouldReverseConnect()) {
				final TransporterHostProxyInfo transporterHostProxyInfo = ((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo();
				if (Objects.nonNull(transporterHostProxyInfo)) {
					transporter.getInfo().setTransporterHostProxyInfo(transporterHostProxyInfo);
				}
			}
			final RemoteConnection transport = new RemoteConnection(ticket.getUuid(), handler);
			// Transfers allow three connect retries with a retry interval of 60_000 to 300_000,
			// idle 300 and stall 1800, send a cancel, and honour the ticket's stop token.
			transport.setConnectRetries(3).setConnectRetryInterval(60_000, 300_000).setIdleTimeout(300).setStallTimeout(1800).setSendCancel(true).send(transporter, request,
					ticket.getStopToken());
		} catch (ActionException ex) {
			// Failures go to handleReverseConnectByException; if it returns without throwing, the
			// cycle below is still counted.
			super.handleReverseConnectByException(ticket, request, state, handler, ex);
		}

		// The cycle is counted once per transfer call, after a send or a handled failure.
		state.getStateInfo().completedDataTransferCycle();
	}
}
