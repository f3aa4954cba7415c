/*
 * Copies the disks of a source backup savepoint into a target backup as one data action of a job.
 * execute wraps doExecute and attaches a notification event to each failure according to its
 * reason. doExecute copies ticket settings into the instance flags that commonTransferFlags,
 * commonDiskPair and copyDisksRequest later read. It then sets the transfer-cycle count, can
 * rebuild differential bases, and builds and transfers requests until none has disks left. commit
 * turns each kept disk's current source into its base, and cleanup sends a finalizing request
 * whose pending recovery point is reported as created, then removed or obsolete.
 */
package com.ralvidex.nbr.controller.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

import java.util.ArrayList;

public class CopyDisksAction extends DataActionBase {
	/**
	 * Set to true in doExecute only for stream or tape target repositories, and nothing in this
	 * class clears it. It lets commonDiskPair name the disk's target base as the destination
	 * alternate.
	 */
	private boolean linkBase = false;
	/**
	 * Taken from the ticket's full-with-merge setting under the same condition as linkBase. It has
	 * an effect only when linkBase is set and the disk has a target base.
	 */
	private boolean mergeBase = false;
	/**
	 * Set on every doExecute when the ticket switches or changes encryption. It adds full-sync
	 * mode to the transfer flags and keeps the source base out of each disk pair.
	 */
	private boolean requiresNewEncryptionChain = false;

	/**
	 * Adds the force-full-sync operation-mode bits to the base flags when a new encryption chain
	 * is needed; otherwise the base flags are returned unchanged.
	 */
	@Override
	protected int commonTransferFlags(int command, JobTicket ticket, ExecutionState<?> state, boolean cleanup) throws ActionException {
		int commonFlags = super.commonTransferFlags(command, ticket, state, cleanup);
		if(requiresNewEncryptionChain) {
			commonFlags |= PrimaryProtocolExtender.forceFullSyncOperationMode();
		}
		return commonFlags;
	}

	/**
	 * Builds one disk pair from a disk state: the disk's base id, the depth passed in as its tag,
	 * the current source and target paths, and the next sector, plus optional fields only when
	 * they are present.
	 */
	@Override
	protected Request.DisksPair.Builder commonDiskPair(final DiskState ds, final int diskDepth, final ExecutionState<?> state) {
		Request.DisksPair.Builder pair = Request.DisksPair.newBuilder();
		pair.setId(ds.getBaseId());
		pair.setTag(diskDepth);
		pair.setSrcPath(ds.getSourceCurrent());
		// The source base is offered as the alternate only when one exists and no new encryption
		// chain is required.
		if(null != ds.getSourceBase() && !requiresNewEncryptionChain) {
   			pair.setSrcAlternate(ds.getSourceBase());
   		}
   		pair.setDstPath(ds.getTargetCurrent());
		int fp = 0;// # flags and port
   		// The merge-parent bit is added only inside this branch, so mergeBase alone adds nothing.
   		// For example, linkBase and mergeBase both true with a null target base leave the bit
   		// clear and set no destination alternate.
   		if(this.linkBase && null != ds.getTargetBase()) {
   			pair.setDstAlternate(ds.getTargetBase());
   			if(this.mergeBase) {
   				fp = fp | PrimaryProtocolExtender.diskMergeParentFlag();
   			}
   		}
		// The encrypted-content bit does not depend on base linking; with both merge and
		// encryption, the value is the OR of the two flags.
		if(this.hasEncryptedSource) {
			fp = fp | PrimaryProtocolExtender.encryptedContentFlag();
		}
		pair.setFlagsPort(fp);
		pair.setSector(ds.getNextSector());
		// A capacity of zero is treated as unknown and left unset, and so is a null label.
		if(0 != ds.getCapacity()) {
			pair.setCapacity(ds.getCapacity());
		}
		if(null != ds.getLabel()) {
			pair.setLabel(ds.getLabel());
		}
		// Block sectors are set only when the state reports a current block size, and they are
		// added after the pair has been signed with the state's pre-share key.
		this.signDisksPair(pair, pairPreShareKey(state));
		if(state.getCurrentBlockSize() != null) {
			pair.setBlockSectors(state.getCurrentMaxBlockSectors());
		}
		return pair;
	}

	/**
	 * Builds a COPY request. The source endpoint reads the ticket's source backup at its
	 * savepoint, and the target endpoint writes the BackupState's backup id at the state's
	 * recovery point; each has its own bandwidth limit. The cast requires a BackupState. doExecute
	 * passes finalize as false, and cleanup passes it as true.
	 */
	private Request.Builder copyDisksRequest(JobTicket ticket, ExecutionState<?> state, boolean finalize) throws ActionException {
		BackupState exs = (BackupState)state;
		Request.Endpoint.Builder source = BackupProtocolUtils.buildRepositoryEndpoint(ticket.getSourceBackupDataStorage())
				.setBackup(Request.BackupInfo.newBuilder()
					.setId(ticket.getSourceBackup())
					.addPoints(ticket.getSourceSavepoint()))
				.setBandwidthLimit(ticket.getSourceBandwidthLimit());
		Request.Endpoint.Builder target = BackupProtocolUtils.buildRepositoryEndpoint(ticket.getTargetBackupDataStorage())
				.setBackup(Request.BackupInfo.newBuilder()
					.setId(exs.getBackupId())
					.addPoints(state.getRecoveryPoint()))
				.setBandwidthLimit(ticket.getTargetBandwidthLimit());
		Request.Builder request
			= transferRequest(PrimaryProtocolExtender.Command.COPY.getCode(), ticket, state, finalize);
		// For an encrypted target, the cipher params are set up first. The cipher builder is then
		// taken from the request's source endpoint if that endpoint has one, and otherwise from
		// its target endpoint.
		if(hasEncryptedTarget) {
			setupBackupCopyCipherParams(ticket, state, source, target, request, exs.getBackupId());

			Request.Endpoint.CipherParams.Builder cipher = request.getSource().hasCipher()
					? request.getSource().getCipher().toBuilder()
							: request.getTarget().getCipher().toBuilder();

			// On a reverse connection, the source side is prepared with that cipher and the cipher
			// is removed from every endpoint. The local source and target builders must be cleared
			// as well, because the return line replaces the request's endpoints with them.
			if(state.shouldReverseConnect() && cipher != null) {
				prepareSourceSideEncryption(ticket, state, cipher);
				Request.Endpoint.Builder requestSource = request.getSource().toBuilder();
				requestSource.clearCipher();
				request.setSource(requestSource);

				Request.Endpoint.Builder requestTarget = request.getTarget().toBuilder();
				requestTarget.clearCipher();
				request.setTarget(requestTarget);
				source.clearCipher();
				target.clearCipher();
			}
		}
		return request.setSource(source).setTarget(target);
	}

	private void doExecute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		// Base linking is only ever turned on here; for other repository kinds the two fields keep
		// whatever values they already had.
		if(ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository()) {
			this.linkBase = true;
			this.mergeBase = ticket.isFullWithBackupMerge();
		}
		requiresNewEncryptionChain = ticket.isSwitchedEncryption() || ticket.isChangedEncryption();
		// With backup encryption the target is always treated as encrypted, while the source flag
		// follows the ticket's encryption info; without it, neither field is changed here.
		if (ticket.useBackupEncryption()) {
			this.hasEncryptedSource  = ticket.getBackupEncryptionInfo().hasEncryptedSource();
			this.hasEncryptedTarget  = true;
		}
		// Stays true when every disk should be skipped and also when there are no disks at all;
		// both cases end in INVALID_ARGUMENT.
		boolean skip = true;
		for(DiskState ds : state.getCurrentDisksState().values()) {
			if(false == ds.shouldSkip()) {
				skip = false;
				break;
			}
		}
		if(skip) {
			throw new ActionException(FailureReason.INVALID_ARGUMENT);
		}
		logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} Disks order={2}",
				ticket.getJob().getUuid(),
				this.getClass().getSimpleName(),
				state.getSortedbyLabelCurrentDisksState());
		int cycles = calculateTransferCycles(ticket, state);
		// Rebuild cycles are added only on the first run, before mapping is completed, when the
		// ticket names a target backup and the job has no custom state. Mapping is marked
		// completed even when the rebuild itself is skipped for tape targets or for forced or
		// requested full active backups, so this branch runs at most once.
		if(state.isFirstRun() && !state.isMappingCompleted()
				&& (null != ticket.getTargetBackup()) && (null == ticket.getJob().getCustomState())) {
			// rebuild disk base
			state.getStateInfo().setDataTransferCycles(cycles + this.calculateRebuildCycles(ticket, state));
			if(!ticket.isTargetTapeRepository() && !ticket.forceFullActiveBackup(state) &&
					!ticket.isFullWithActiveBackup()) {
				// The rebuild target is the target backup at the source savepoint, not the
				// recovery point used by the copy request.
				Request.Endpoint target = Request.Endpoint.newBuilder()
					.setRepository(BackupProtocolUtils.buildRepository((PluginBackupRepository)ticket.getTargetBackupDataStorage()))
					.setBackup(Request.BackupInfo.newBuilder()
					.setId(ticket.getTargetBackup())
					.addPoints(ticket.getSourceSavepoint()))
					.build();
				rebuildBases(ticket, state, target);
				logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} Rebuild disks order={2}",
						ticket.getJob().getUuid(),
						this.getClass().getSimpleName(),
						state.getSortedbyLabelCurrentDisksState());
			}
			state.setMappingCompleted();
		} else if(cycles > 1) {
			// Reached when the rebuild branch does not apply; a count of 1 or less is not stored,
			// so 3 cycles are recorded but 1 is not.
			state.getStateInfo().setDataTransferCycles(cycles);
		}
		// Each pass builds a fresh request with finalize set to false. An empty disk list ends the
		// loop even while the state still reports disks to process.
		for (;state.hasCurrentDisksToProcess();) {
			Request.Builder request = this.copyDisksRequest(ticket, state, false);
			if(0 == request.getDisksCount()) {
				PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
						"Empty set of disks, no more disks to process on current run");
				break;
			}
			logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} Build disk request={2}",
					ticket.getJob().getUuid(),
					this.getClass().getSimpleName(),
					PluginInfoService.getService().getObjectDump(request));
			ArrayList<DiskState> rebuilds = new ArrayList<>();
			// Each pair is matched back to a disk state by tag, and the first match is taken.
			// Pairs with no match are ignored, and disks whose base action is REBUILD are
			// collected.
			for(Request.DisksPair pair : request.getDisksList()) {
				DiskState ds = state.getCurrentDisksState().values()
						.stream().filter(v -> v.getTag() == pair.getTag())
						.findFirst().orElse(null);
				if( (null != ds) && (DiskState.DiffBaseAction.REBUILD == ds.getBaseAction()) ) {
					rebuilds.add(ds);
				}
			}
			// The rebuild uses this request's target endpoint and runs before SyncUp and transfer,
			// so bases are in place in the endpoint this request writes to.
			if(false == rebuilds.isEmpty()) {
				// need rebuild base here
				rebuildBase(ticket, state, request.getTarget(), rebuilds);
				logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} Rebuild disk request ={2}",
						ticket.getJob().getUuid(),
						this.getClass().getSimpleName(),
						PluginInfoService.getService().getObjectDump(request));
			}
			DifferentialBaseHelper.SyncUp(ticket, state, ticket.getSourceTransporter(),	request.getDisksList());
			logInfo(PluginInfoService.Component.GENERAL, "[{0}] {1} Sync-up disk request ={2}",
					ticket.getJob().getUuid(),
					this.getClass().getSimpleName(),
					PluginInfoService.getService().getObjectDump(request));
			transfer(ticket, request, state);
		}
		// Reached only when the loop ends without an exception; a failure in any step skips
		// marking the data transfer finished.
		state.getStateInfo().finishedDataTransfer();
	}

	/**
	 * Runs doExecute. For an ActionException, it attaches a notification event chosen by the
	 * failure reason and then rethrows the exception; every ActionException path ends in a
	 * rethrow.
	 */
	@Override
	public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		try {
			
			this.doExecute(ticket, state);
			
		} catch (StoppedActionException e) {
			// A stop is rethrown unchanged, with no event attached.
			throw e;
		} catch (ActionException e) {
			switch(e.getReason()) {
			// For these connection failures, TapeUtils chooses between the two given event ids.
			case INVALID_ADDRESS:
			case TRANSPORTER_CONNECTION_REFUSED:
			case TRANSPORTER_CONNECTION_TIMEDOUT:
			case TRANSPORTER_CONNECTION:
				TapeUtils.setExceptionID(ticket, e, ID.error13, ID.error184);
				break;
			case TRANSPORTER_SOURCE_HOST_CONNECTION:
			case TRANSPORTER_SOURCE_HOST_AUTHENTICATION:
				e.setEvent(ticket.getEvent().create(ID.error10, e,
						RoleHint.source(),
						ConnectionHint.transporterToTransporter())
					);
				break;
			case TRANSPORTER_SOURCE_SECONDARY_HOST_NOT_FOUND:
				e.setEvent(ticket.getEvent().create(ID.error82, e,
						RoleHint.source())
					);
				break;
			case TRANSPORTER_SOURCE_NOT_LICENSED:
				e.setEvent(ticket.getEvent().create(ID.error91, e,
					RoleHint.source())
				);
				break;
			case TRANSPORTER_SOURCE_HOST_TIMEOUT:
			case TRANSPORTER_SOURCE_HOST_LOST:
				e.setEvent(ticket.getEvent().create(ID.error11, e,
						RoleHint.source(),
						ConnectionHint.transporterToTransporter())
					);
				break;
			case TRANSPORTER_SOURCE_HOST_NOT_FOUND:
				e.setEvent(ticket.getEvent().create(ID.error81, e,
						RoleHint.source())
					);
				break;
			case TRANSPORTER_PROXY_HOST_CONNECTION:
			case TRANSPORTER_PROXY_HOST_TIMEOUT:
			case TRANSPORTER_PROXY_PROTOCOL_ERROR:
				// Proxy failures report a different event when the ticket has a direct-connect
				// transporter; both events name the target role.
				if(ticket.hasDirectConnectTransporter()) {
					e.setEvent(ticket.getEvent().create(ID.novpn2, e,
							RoleHint.target())
						);
				} else {
					e.setEvent(ticket.getEvent().create(ID.error13, e,
							RoleHint.target())
						);
				}
				break;
			// Repository cases cast the exception's hint to RoleHint, so they need that hint to be
			// a RoleHint or null.
			case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
			case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
			case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
				e.setEvent(ticket.getEvent().create(ID.error52, e,
						(RoleHint)e.getHint())
					);
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
				e.setEvent(ticket.getEvent().create(ID.error99, e,
						(RoleHint)e.getHint())
					);
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
				e.setEvent(ticket.getEvent().create(ID.error100, e,
						(RoleHint)e.getHint())
					);
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
			case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
				e.setEvent(ticket.getEvent().create(ID.error5, e,
						(RoleHint)e.getHint())
					);
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_PERM:
			case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
			case TRANSPORTER_BACKUP_REPOSITORY_IO:
				e.setEvent(ticket.getEvent().create(ID.error6, e,
						(RoleHint)e.getHint())
					);
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
				e.setEvent(ticket.getEvent().create(ID.error85, e,
						(RoleHint)e.getHint())
					);
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
				e.setEvent(ticket.getEvent().create(ID.error8, e,
						(RoleHint)e.getHint())
					);
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
				e.setEvent(ticket.getEvent().create(ID.error98, e,
						(RoleHint)e.getHint())
					);
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
			case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
				e.setEvent(ticket.getEvent().create(ID.error135, e,
						(RoleHint)e.getHint())
					);
				break;
			case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
				e.setEvent(ticket.getEvent().create(ID.joex141, e));
				break;
			case TRANSPORTER_BACKUP_DISK_CORRUPTED:
				e.setEvent(ticket.getEvent().create(ID.error72, e,
						(RoleHint)e.getHint())
					);
				break;
			case TRANSPORTER_BACKUP_OBJECT_MISSING:
			case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
				e.setEvent(ticket.getEvent().create(ID.error4, e,
						(RoleHint)e.getHint())
					);
				break;
			case TRANSPORTER_INTERNAL_ERROR:
			case TRANSPORTER_RESOURCES_ERROR:
			case TRANSPORTER_PROTOCOL_ERROR:
				// Any error endpoint other than the target endpoint is reported with the source
				// role.
				boolean target = PrimaryProtocolExtender.ErrorEndpoint.TARGET_ENDPOINT
						== e.getErrorEndpoint();
				e.setEvent(ticket.getEvent().create(ID.error16, e,
						target ? RoleHint.target() : RoleHint.source())
					);
				break;
			case TRANSPORTER_DATA_TRANSFER_ERROR:
				e.setEvent(ticket.getEvent().create(ID.error324, e)
					);
				break;
				
			case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
				e.setEvent(ticket.getEvent().create(ID.error130, e,
						RoleHint.source())
					);
				break;				
			case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
				e.setEvent(ticket.getEvent().create(ID.error452, e)
					);
				break;				
			case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
			case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
			case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
			case TRANSPORTER_SOURCE_OBJECT_GENERIC:
			case TRANSPORTER_SOURCE_OBJECT_OPEN:
				e.setEvent(ticket.getEvent().create(ID.error17, e)
					);
				break;
			// Tape cases add a tape hint built from the exception's role hint, and all except the
			// bad-format and bad-repository-id cases also add a localized reason string.
			case TAPE_DRIVE_BUSY:
			case TAPE_MEDIA_DEVICE_BUSY:
				e.setEvent(ticket.getEvent().create(
					ID.error228,
					e,
					(RoleHint)e.getHint(), 
					TapeUtils.buildTapeHint(ticket, (RoleHint)e.getHint()),
					LocalizedStringHint.of("services.tape.reason.drive.busy")
					));
				break;
			case TAPE_BAD_FORMAT:
			case TAPE_BAD_REPO_ID:
				e.setEvent(ticket.getEvent().create(
					ID.error224,
					e,
					(RoleHint)e.getHint(), 
					TapeUtils.buildTapeHint(ticket, (RoleHint)e.getHint())
					));
				break;
			case TAPE_DEVICE_IO_ERROR:
				e.setEvent(ticket.getEvent().create(
					ID.error252,
					e,
					(RoleHint)e.getHint(), 
					TapeUtils.buildTapeHint(ticket, (RoleHint)e.getHint()),
					LocalizedStringHint.of("services.tape.reason.device.i.o.error")
					));
				break;
			case TAPE_DEVICE_HARDWARE_ERROR:
				e.setEvent(ticket.getEvent().create(
					ID.error228,
					e,
					(RoleHint)e.getHint(), 
					TapeUtils.buildTapeHint(ticket, (RoleHint)e.getHint()),
					LocalizedStringHint.of("services.tape.reason.device.hardware.error")
					));
				break;
			case TAPE_MEDIUM_ERROR: 
				e.setEvent(ticket.getEvent().create(
					ID.error228,
					e,
					(RoleHint)e.getHint(), 
					TapeUtils.buildTapeHint(ticket, (RoleHint)e.getHint()),
					LocalizedStringHint.of("services.tape.reason.medium.error")
					));
				break;
			case TAPE_DEVICE_INTERFACE_ERROR:
				e.setEvent(ticket.getEvent().create(
					ID.error228,
					e,
					(RoleHint)e.getHint(), 
					TapeUtils.buildTapeHint(ticket, (RoleHint)e.getHint()),
					LocalizedStringHint.of("services.tape.reason.device.interface.error")
					));
				break;
			case TAPE_DRIVE_EMPTY:
				e.setEvent(ticket.getEvent().create(
					ID.error228,
					e,
					(RoleHint)e.getHint(), 
					TapeUtils.buildTapeHint(ticket, (RoleHint)e.getHint()),
					LocalizedStringHint.of("services.tape.reason.drive.empty")
					));
				break;
			case DEVICE_REQUIRES_CLEANING:
				e.setEvent(ticket.getEvent().create(
					ID.error228,
					e,
					(RoleHint)e.getHint(), 
					TapeUtils.buildTapeHint(ticket, (RoleHint)e.getHint()),
					LocalizedStringHint.of("services.tape.reason.device.requires.cleaning")
					));
				break;
			case TAPE_CARTRIDGE_PROTECTED:
				e.setEvent(ticket.getEvent().create(
					ID.error228,
					e,
					(RoleHint)e.getHint(), 
					TapeUtils.buildTapeHint(ticket, (RoleHint)e.getHint()),
					LocalizedStringHint.of("services.tape.reason.cartridge.write.protected")
					));
				break;
			case TAPE_DEVICE_NOT_OPENED:
				e.setEvent(ticket.getEvent().create(
					ID.error228,
					e,
					(RoleHint)e.getHint(), 
					TapeUtils.buildTapeHint(ticket, (RoleHint)e.getHint()),
					LocalizedStringHint.of("services.tape.reason.device.not.opened.error")
					));
				break;
			case NO_DATA_DETECTED:
				e.setEvent(ticket.getEvent().create(
					ID.error228,
					e,
					(RoleHint)e.getHint(), 
					TapeUtils.buildTapeHint(ticket, (RoleHint)e.getHint()),
					LocalizedStringHint.of("services.tape.reason.cartridge.full")
					));
				break;
			case TAPE_IS_FULL:
				e.setEvent(ticket.getEvent().create(
					ID.error228,
					e,
					(RoleHint)e.getHint(),
					TapeUtils.buildTapeHint(ticket, (RoleHint)e.getHint()),
					LocalizedStringHint.of("services.tape.reason.cartridge.full")
				));
				break;
			case NOT_SUPPORTED:
				// NOT_SUPPORTED gets an event only for encrypted backups to a forever-incremental
				// target; otherwise it is rethrown with no event, as in the default case.
				if(ticket.useBackupEncryption() && ticket.isForeverIncrementalTargetRepository()) {
					e.setEvent(ticket.getEvent().create(ID.becr004, e));
				}
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT:
			case TRANSPORTER_BACKUP_REPOSITORY_OBJECT_TOO_LARGE:
				e.setEvent(ticket.getEvent().create(ID.error320, e, 
 						RoleHint.target())
 					);
				break;
			default:
			}
			throw e;
		}
	}

	/**
	 * After the base commit, the disk state is rebuilt from the current disks. Skipped disks are
	 * dropped, each kept disk's current source becomes its source base, and checkAndSetTargetBase
	 * handles its target base.
	 */
	@Override
	public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		super.commit(ticket, state);
		// Clearing first makes sure that no disk outside the current set stays in the disk state.
		state.getDisksState().clear();
		for(DiskState ds : state.getCurrentDisksState().values()) {
			if(!ds.shouldSkip()) {
				ds.setSourceBase(ds.getSourceCurrent());
				this.checkAndSetTargetBase(ticket, state, ds);
				state.setDiskState(ds.getUuid(), ds);
			}
		}
	}

	/**
	 * Sends one finalizing request for the remaining disks, with a single connect retry and write
	 * and idle timeouts of 60.
	 */
	@Override
	public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		String id = null;
		try {
			Request.Builder request = this.copyDisksRequest(ticket, state, true);
			// When the finalizing request has no disks, nothing is sent or reported.
			if(0 < request.getDisksCount()) {
				id = request.getId();
				Transporter transporter = getTransporter(ticket, state);
				// Creation is reported as pending before the send, and the pending entry is
				// removed only after the send returns without an ActionException.
				reportPendingRecoveryPointCreation(ticket, id, transporter, request);
				DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);
				new RemoteConnection(ticket.getUuid(), handler)
					.setConnectRetries(1)
					.setWriteTimeout(60)
					.setIdleTimeout(60).send(transporter, request, null);
				reportPendingRecoveryPointRemoval(ticket, id);
			}
		} catch(ActionException e) {
			PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, e);
			reportPendingRecoveryPointObsolete(ticket, id);
		}
	}
}
