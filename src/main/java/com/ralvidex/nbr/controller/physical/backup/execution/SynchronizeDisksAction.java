/*
 * Runs the disk data-transfer step of a physical backup. `doExecute` checks that there are disks
 * to process and may rebuild differential bases. It then loops: build a BACKUP request for the
 * remaining disks, optionally sync differential bases, and send the request to a transporter.
 * `execute` wraps `doExecute` and attaches a notification event to each failure before rethrowing
 * it. `linkBase` and `mergeBase` are set in `doExecute` and read by `commonDiskPair`, so pairs
 * built before `doExecute` runs on this instance carry no alternate base. `commit` rebuilds the
 * saved disk map, and `cleanup` sends a cleanup-flagged request with short timeouts and never
 * propagates its failures.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.BackupState;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.remote.DataTransferSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request.ProxyEndpoint;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class SynchronizeDisksAction extends DataActionBase {
	/**
	 * Set true by `doExecute` only for stream or tape target repositories; while false,
	 * `commonDiskPair` never sends a target base or merge flag.
	 */
	private boolean linkBase = false;
	/**
	 * Only consulted when `linkBase` is true; it then adds the merge-parent flag to each pair that
	 * has a target base.
	 */
	private boolean mergeBase = false;

	/**
	 * Fills one source/target disk pair from the disk state, resuming at the disk's next sector.
	 * Each optional field is set only when known. The pair is signed with the pre-share key as the
	 * last step, after every field is filled.
	 */
	protected PrimaryProtocol.Request.DisksPair.Builder commonDiskPair(DiskState disk, int tag, ExecutionState<?> state) {
		PrimaryProtocol.Request.DisksPair.Builder pair = PrimaryProtocol.Request.DisksPair.newBuilder();
		pair.setId(disk.getBaseId());
		pair.setTag(tag);
		pair.setSrcPath(disk.getSourceCurrent());
		pair.setDstPath(disk.getTargetCurrent());
		int flags = 0;
		// A null or empty target base leaves `flags` at 0 and no alternate destination, even with
		// `linkBase` set.
		if (linkBase && null != disk.getTargetBase() && false == disk.getTargetBase().isEmpty()) {
			pair.setDstAlternate(disk.getTargetBase());
			if (mergeBase)
				flags |= PrimaryProtocolExtender.diskMergeParentFlag();
		}
		pair.setFlagsPort(flags);

		pair.setSector(disk.getNextSector());
		// Zero capacity is treated as unknown and not sent.
		if (0L != disk.getCapacity())
			pair.setCapacity(disk.getCapacity());
		if (null != disk.getLabel())
			pair.setLabel(disk.getLabel());
		// Block sectors are sent only when a current block size exists; the value sent is the
		// current maximum block sectors.
		if (state.getCurrentBlockSize() != null)
			pair.setBlockSectors(state.getCurrentMaxBlockSectors());
		super.signDisksPair(pair, pairPreShareKey(state));
		return pair;
	}

	/**
	 * Casts to the physical ticket and backup state types, so other types fail with
	 * `ClassCastException`. Stop exceptions pass through untouched, without an event. Every other
	 * `ActionException` gets an event chosen by its reason; reasons without a case keep whatever
	 * event they had. The exception is rethrown in all cases.
	 */
	public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		try {
			doExecute((PhysicalJobTicket) ticket, (BackupState) state);
			return;
		} catch (StoppedActionException ex) {
			throw ex;
		} catch (ActionException ex) {
			switch (ex.getReason()) {
				case INVALID_ADDRESS:
				case TRANSPORTER_CONNECTION_REFUSED:
				case TRANSPORTER_CONNECTION_TIMEDOUT:
				case TRANSPORTER_CONNECTION:
					// For plain connection failures, the base role hint is target under reverse
					// connect and source otherwise. `detectTransporterRoleHint` then refines it.
					// Direct-connect tickets get the `novpn12` event instead of `error13`.
					if (ticket.hasDirectConnectTransporter()) {
						ex.setEvent(ticket.getEvent().create(ID.novpn12, ex,
							ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)
						));
					} else {
						ex.setEvent(ticket.getEvent().create(ID.error13, ex,
							ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)
						));
					}
					break;
				// Uses the opposite base hint from plain connection failures: source under reverse
				// connect, target otherwise.
				case TRANSPORTER_PROXY_HOST_CONNECTION:
					ex.setEvent(ticket.getEvent().create(ID.error13, ex,
						ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
					break;
				case TRANSPORTER_PROXY_HOST_TIMEOUT:
				case TRANSPORTER_PROXY_PROTOCOL_ERROR:
					// Proxy timeouts and protocol errors always point at the target role; only the
					// event id depends on direct connect.
					if (ticket.hasDirectConnectTransporter()) {
						ex.setEvent(ticket.getEvent().create(ID.novpn2, ex, RoleHint.target()));
					} else {
						ex.setEvent(ticket.getEvent().create(ID.error13, ex, RoleHint.target()));
					}
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
				case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
				case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
					ex.setEvent(ticket.getEvent().create(ID.error52, ex, RoleHint.target()));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
					ex.setEvent(ticket.getEvent().create(ID.error99, ex, RoleHint.target()));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
					ex.setEvent(ticket.getEvent().create(ID.error100, ex, RoleHint.target()));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
				case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
					ex.setEvent(ticket.getEvent().create(ID.error5, ex, RoleHint.target()));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_PERM:
				case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
					ex.setEvent(ticket.getEvent().create(ID.error6, ex, RoleHint.target()));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
					ex.setEvent(ticket.getEvent().create(ID.error85, ex, RoleHint.target()));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
					ex.setEvent(ticket.getEvent().create(ID.error8, ex, RoleHint.target()));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
					ex.setEvent(ticket.getEvent().create(ID.error98, ex, RoleHint.target()));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
				case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
					ex.setEvent(ticket.getEvent().create(ID.error135, ex, RoleHint.target()));
					break;
				case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
				case TRANSPORTER_BACKUP_DISK_CORRUPTED:
					ex.setEvent(ticket.getEvent().create(ID.error72, ex));
					break;
				case TRANSPORTER_BACKUP_OBJECT_MISSING:
				case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
					ex.setEvent(ticket.getEvent().create(ID.error4, ex, RoleHint.target()));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_IO:
					ex.setEvent(ticket.getEvent().create(ID.error6, ex, RoleHint.target()));
					break;
				// Only an error endpoint equal to `TARGET_ENDPOINT` gives a target hint; any other
				// value, including null, gives source.
				case TRANSPORTER_INTERNAL_ERROR:
				case TRANSPORTER_RESOURCES_ERROR:
				case TRANSPORTER_PROTOCOL_ERROR: {
					boolean onTarget = PrimaryProtocolExtender.ErrorEndpoint.TARGET_ENDPOINT == ex.getErrorEndpoint();
					ex.setEvent(ticket.getEvent().create(ID.error16, ex, onTarget ? RoleHint.target() : RoleHint.source()));
				}
					break;
				case TRANSPORTER_DATA_TRANSFER_ERROR:
					ex.setEvent(ticket.getEvent().create(ID.error324, ex));
					break;
				case TRANSPORTER_SOURCE_OBJECT_DIFFERENTIAL_CORRUPTED:
				case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
					ex.setEvent(ticket.getEvent().create(ID.error17, ex));
					break;
				case TRANSPORTER_SOURCE_OBJECT_OPEN:
					ex.setEvent(ticket.getEvent().create(ID.error165, ex, RoleHint.source()));
					break;
				case TRANSPORTER_SOURCE_OBJECT_IS_BUSY:
				case TRANSPORTER_SOURCE_OBJECT_NOT_FOUND:
				case TRANSPORTER_SOURCE_OBJECT_GENERIC:
					ex.setEvent(ticket.getEvent().create(ID.error17, ex));
					break;
				case TRANSPORTER_SNAPSHOT_OPERATION_FAILED:
					ex.setEvent(ticket.getEvent().create(ID.error254, ex));
					break;
				case TRANSPORTER_SOURCE_HOST_CONNECTION: {
					// Without a direct-connect transporter no event is set here, and the exception
					// is still rethrown below.
					if (ticket.hasDirectConnectTransporter()) {
						ex.setEvent(ticket.getEvent().create(ID.error13, ex,
							ticket.detectTransporterRoleHint(state.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
					}
					break;
				}
				case TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT:
					ex.setEvent(ticket.getEvent().create(ID.error320, ex, RoleHint.target()));
					break;
			}
			throw ex;
		}
	}

	/**
	 * Order matters. Base-link flags and encryption are settled first, then disks are validated,
	 * then cycle counts and first-run base rebuild are done, and only then does the transfer loop
	 * run.
	 */
	private void doExecute(PhysicalJobTicket ticket, BackupState state) throws ActionException {
		PhysicalBackupJob backup = ticket.getBackupJob();

		if (ticket.isStreamTargetRepository() || ticket.isTargetTapeRepository()) {
			this.linkBase = true;
			this.mergeBase = ticket.isFullWithBackupMerge();
		}
		// `hasEncryptedTarget` is read later by `createBackupRequest` to decide whether cipher
		// parameters are added.
		this.hasEncryptedTarget = ticket.useBackupEncryption();

		boolean isEmpty = true;
		// Gives every non-skipped disk without a target path a random UUID path, so each pair has
		// a destination. `isEmpty` stays true only when the map is empty or every disk is skipped.
		for (com.ralvidex.nbr.controller.physical.state.DiskState diskState : state.getCurrentDisksState().values()) {
			if (diskState.shouldSkip())
				continue;
			if(diskState.getTargetCurrent() == null) {
				diskState.setTargetCurrent(UUID.randomUUID().toString());
			}
			isEmpty = false;
		}
		if (isEmpty) {
			throw(new ActionException(FailureReason.EMPTY_DISKS_SET)
			      .setEvent(ticket.getEvent().create(ID.empty)));
		}

		int transferCycles = calculateTransferCycles(ticket, state);
		// A first-run rebuild happens only when all of these hold: it is the first run, the job
		// names an existing target backup object, mapping is not yet done, and no active full is
		// forced. The cycle count then includes rebuild cycles, e.g. 3 transfer + 2 rebuild = 5.
		// Marking mapping completed afterwards keeps a rerun from rebuilding again.
		if (state.isFirstRun()
		   && null != backup.getTargetBackupObject()
		   && !state.isMappingCompleted()
		   && !(ticket.forceFullActiveBackup(state) || ticket.isFullWithActiveBackup())) {
			state.getStateInfo().setDataTransferCycles(transferCycles + calculateRebuildCycles(ticket, state));
			Request.Endpoint.Builder target = Request.Endpoint.newBuilder()
				.setRepository(BackupProtocolUtils.buildRepository(backup.getTargetBackupRepository()))
				.setBackup(Request.BackupInfo.newBuilder()
						   .setId(backup.getTargetBackupObject().getIdentifier())
						   .addPoints(state.getRecoveryPoint()));
			rebuildBases(ticket, state, target.build());
			state.setMappingCompleted();
		} else if (transferCycles > 1) {
			state.getStateInfo().setDataTransferCycles(transferCycles);
		}
		// Each pass builds a request for the disks still pending. A request with no pairs ends the
		// loop, so an empty request is never sent and the loop cannot repeat while state still
		// reports disks.
		while (state.hasCurrentDisksToProcess()) {
			Request.Builder request = createBackupRequest(ticket, state, false);
			if (request.getDisksCount() == 0) {
				PluginInfoService.getService().debug(Component.GENERAL, "Empty set of disks, no more disks to precess on current run");
				break;
			}

			// With change tracking on, bases are handled before data moves. Disks in this request
			// marked `REBUILD` are rebuilt first, then all pairs are synced against the source
			// transporter.
			if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
				ArrayList<com.ralvidex.nbr.controller.physical.state.DiskState> rebuild = new ArrayList<>();
				for (Request.DisksPair pair : request.getDisksList()) {
					// Finds the disk by pair tag; the first match wins, and a tag with no disk is
					// ignored.
					com.ralvidex.nbr.controller.physical.state.DiskState disk = state.getCurrentDisksState().values().stream()
						.filter((val) -> val.getTag() == pair.getTag())
						.findFirst().orElse(null);
					if (null != disk && DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
						rebuild.add(disk);
					}
				}
				if (!rebuild.isEmpty()) {
					rebuildBase(ticket, state, request.getTarget(), rebuild);
				}

				DifferentialBaseHelper.SyncUp(ticket, state, ticket.getSourceTransporter(), request.getDisksList());
			}
			// Each `transfer` call also counts one completed data-transfer cycle in the state
			// info.
			transfer(ticket, request, state);
		}
		state.getStateInfo().finishedDataTransfer();

	}

	/**
	 * After the base commit, the disk map is replaced with the current non-skipped disks. Disks
	 * without a source path are dropped, and each kept disk gets `checkAndSetTargetBase` before it
	 * is stored by its UUID.
	 */
	@Override
	public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {

		super.commit(ticket, state);

		state.getDisksState().clear();
		for (DiskState disk : state.getCurrentDisksState().values()) {
			if (disk.shouldSkip())
				continue;

			if (null != disk.getSourceCurrent()){
				checkAndSetTargetBase(ticket, state, disk);
				state.setDiskState(disk.getUuid(), disk);
			}
		}
	}

	/**
	 * Does nothing when there are no current disks or the cleanup request has no pairs. The
	 * pending recovery point is reported as created before sending and removed after a successful
	 * send. On any `ActionException` the failure is only logged and the point is reported
	 * obsolete; `cleanupRequestId` is still null if building the request failed.
	 */
	public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		String cleanupRequestId = null;
		if (state.getCurrentDisksState().isEmpty()) return;
		try {
			Request.Builder request = createBackupRequest((PhysicalJobTicket) ticket, (BackupState) state, true);
			if (request.getDisksCount() == 0) return;

			cleanupRequestId = request.getId();
			Transporter transporter = this.getTransporter(ticket, state);
			super.reportPendingRecoveryPointCreation(ticket, cleanupRequestId, transporter, request);

			DataTransferSessionHandler handler = new DataTransferSessionHandler(request.getId(),
				ticket.getProgress(), state);
			// One connect attempt and 60-second write and idle timeouts; no stop token is passed,
			// so cleanup cannot be cancelled through the ticket.
			new RemoteConnection(ticket.getJob().getUuid(), handler)
				.setConnectRetries(1).setWriteTimeout(60).setIdleTimeout(60)
				.send(transporter, request, null);

			super.reportPendingRecoveryPointRemoval(ticket, cleanupRequestId);
		} catch (ActionException ignore) {
			PluginInfoService.getService().debug(Component.TRANSPORTER, ignore);

			super.reportPendingRecoveryPointObsolete(ticket, cleanupRequestId);
		}
	}

	/**
	 * The source is a raw block-device endpoint and the target is the ticket's repository with the
	 * state's backup id. Volume hints are skipped volumes plus snapshots not on cluster disks,
	 * narrowed to volumes residing on a disk in this request. Every snapshot and skipped-volume id
	 * must be present in the job's volume mapping, because the looked-up info is dereferenced.
	 */
	private Request.Builder createBackupRequest(PhysicalJobTicket ticket, BackupState state, boolean cleanup) throws ActionException {
		Request.Endpoint.Builder source = Request.Endpoint.newBuilder()
			.setRaw(Request.RawEndpoint.newBuilder()
				.setFlags(PrimaryProtocolExtender.blockDeviceEndpoint()))
			.setBandwidthLimit(ticket.getSourceBandwidthLimit()
			);
		Request.Endpoint.Builder target = Request.Endpoint.newBuilder()
			.setRepository(BackupProtocolUtils.buildRepository(ticket.getTargetRepository()))
			.setBackup(Request.BackupInfo.newBuilder()
				.setId(state.getBackupId())
			).setBandwidthLimit(ticket.getTargetBandwidthLimit());

		List<PrimaryProtocol.VolumeHint> snapshotsAndSkippedVolumes = new ArrayList<>(state.getSkippedVolumes());

		Map<String, VolumeMappingInfo> volumeMappingInfoMap = ticket.getBackupJob().getVolumeMapping();
		for (PrimaryProtocol.VolumeHint snapshot : state.getSnapshots()) {
			VolumeMappingInfo volumeInfo = volumeMappingInfoMap.get(snapshot.getId());
			if (!volumeInfo.getOnClusterDisk()) {
				snapshotsAndSkippedVolumes.add(snapshot);
			}
		}

		Map<String, PrimaryProtocol.VolumeHint> snapshotsAndSkippedVolumesOnCurrentDisksMap = new HashMap<>();

		// The disk pairs iterated below come from `transferRequest`, since this method adds none
		// itself.
		Request.Builder request = transferRequest(PrimaryProtocolExtender.Command.BACKUP.getCode(), ticket, state, cleanup)
			.setSource(source)
			.setTarget(target);

		if (hasEncryptedTarget) {
			setupBackupCipherParams(ticket, state, source, target, request, state.getBackupId());
			// Under reverse connect, source-side encryption is also prepared, from a builder copy
			// of the source cipher.
			if (state.shouldReverseConnect()) {
				prepareSourceSideEncryption(ticket, state, request.getSource().getCipher().toBuilder());
			}
		}

		for (Request.DisksPair pair :request.getDisksList()) {
			DiskState disk = state.getCurrentDisksState().values().stream()
				.filter((val) -> val.getTag() == pair.getTag())
				.findFirst().orElse(null);
			if (null != disk) {
				for (PrimaryProtocol.VolumeHint snapshot :snapshotsAndSkippedVolumes) {
					VolumeMappingInfo volumeInfo = volumeMappingInfoMap.get(snapshot.getId());
					// Deduplicates by volume id: a volume spanning disks with tags 1 and 2 is
					// added once.
					if (!snapshotsAndSkippedVolumesOnCurrentDisksMap.containsKey(snapshot.getId()) && volumeInfo.resideOnDisk(disk.getUuid())) {
						snapshotsAndSkippedVolumesOnCurrentDisksMap.put(snapshot.getId(), snapshot);
					}
				}
			}
		}

		// Hints come from a `HashMap`, so their order in the request is unspecified.
		return request.addAllVolumes(snapshotsAndSkippedVolumesOnCurrentDisksMap.values());
	}

	/**
	 * The request id is the ticket UUID, a dash and the state's next remote-call index, e.g.
	 * "<uuid>-7", so each call on the same state gets a new id. Flags are set before the proxy
	 * chain is added.
	 */
	protected Request.Builder commonTransferHeader(int command, JobTicket ticket, ExecutionState<?> state, boolean cleanup) throws ActionException {
		PrimaryProtocol.Request.Builder request = Request.newBuilder()
				.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
				.setCommand(command);
		int flags = commonTransferFlags(command, ticket, state, cleanup);
		request.setFlags(flags);
		commonTransferProxy(command, ticket, state, request);
		return request;
	}
	@Override
	protected void commonTransferProxy(int command, JobTicket ticket, ExecutionState<?> state, Request.Builder request) throws ActionException {
		// Under reverse connect, data ports come from the target transporter. The optional
		// direct-connect proxy is signed with `PROXY_CONNECT`, and the source transporter proxy is
		// always added and signed with the actual command.
		if (state.shouldReverseConnect()) {
			request.setDataPorts(Request.DataTrasnferPorts.newBuilder()
					.setRangeStart(ticket.getTargetTransporter().getDataPortRangeStart())
					.setRangeEnd(ticket.getTargetTransporter().getDataPortRangeEnd()));
			ProxyEndpoint.Builder proxy = null;
			// With a single transporter `tr` is null, so `shouldAddDCTransferProxy` must be false
			// then, because its branch dereferences `tr`.
			Transporter tr = ticket.isSingleTransporter() ? null : ticket.getSourceDirectConnectTransporter();
			if (ticket.shouldAddDCTransferProxy(state.shouldReverseConnect())) {
				// A usable key yields a signed proxy entry; without one an unsigned entry is still
				// added.
				if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
					proxy = ProtobufRequestUtils.signedProxy(request.getId(), PROXY_CONNECT, tr.getKey());
				} else {
					proxy = ProxyEndpoint.newBuilder();
				}
				if (null != tr.getFingerprint()) {
					proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
				}
				setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(),
						ticket.isUsePublicIpForSourcePassive(), ticket.isUseInternalIpForSourcePassive(tr));
				request.addProxy(proxy);
			}

			tr = ticket.getSourceTransporter();
			proxy = null;

			if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
				proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey());
			} else {
				proxy = ProxyEndpoint.newBuilder();
			}
			if (null != tr.getFingerprint()) {
				proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
			}
			setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(),
					ticket.isUsePublicIpForSourcePassive(), ticket.isUseInternalIpForSourcePassive(tr));
			request.addProxy(proxy);

		} else {
			// Without reverse connect the roles mirror: data ports come from the source
			// transporter, and the proxies are the target direct-connect and target transporters.
			request.setDataPorts(Request.DataTrasnferPorts.newBuilder()
					.setRangeStart(ticket.getSourceTransporter().getDataPortRangeStart())
					.setRangeEnd(ticket.getSourceTransporter().getDataPortRangeEnd()));
			ProxyEndpoint.Builder proxy = null;
			Transporter tr = ticket.isSingleTransporter() ? null : ticket.getTargetDirectConnectTransporter();
			if (ticket.shouldAddDCTransferProxy(state.shouldReverseConnect())) {
				if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
					proxy = ProtobufRequestUtils.signedProxy(request.getId(), PROXY_CONNECT, tr.getKey());
				} else {
					proxy = ProxyEndpoint.newBuilder();
				}
				if (null != tr.getFingerprint()) {
					proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
				}
				setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(),
						ticket.isUsePublicIpForTargetPassive(), ticket.isUseInternalIpForTargetPassive(tr));
				request.addProxy(proxy);
			}

			tr = ticket.getTargetTransporter();
			proxy = null;
			// When target and source share a host, no target proxy entry is added at all.
			if (false == tr.getHost().equals(ticket.getSourceTransporter().getHost())) {
				if (ProtobufRequestUtils.hasUsableKey(tr.getKey())) {
					proxy = ProtobufRequestUtils.signedProxy(request.getId(), command, tr.getKey());
				} else {
					proxy = ProxyEndpoint.newBuilder();
				}
				if (null != tr.getFingerprint()) {
					proxy.setThumbprint(ByteString.copyFrom(tr.getFingerprint()));
				}
				setProxyInfo(proxy, tr, ticket.getProxyBandwidthLimit(),
						ticket.isUsePublicIpForTargetPassive(), ticket.isUseInternalIpForTargetPassive(tr));
				request.addProxy(proxy);
			}
		}
	}

	/**
	 * Logs a dump of the request, then sends it using up to 3 connect retries spaced 1 to 5
	 * minutes apart. The idle timeout is 5 minutes and the stall timeout 30 minutes, cancel is
	 * sent on stop, and the ticket's stop token is honoured. Failures go to
	 * `handleReverseConnectByException`; the cycle is counted complete once `send` or that handler
	 * returns.
	 */
	@Override
	protected void transfer(JobTicket ticket, Request.Builder request, ExecutionState<?> state)
		throws ActionException {

		logInfo(Component.GENERAL,
			"[{0}] {1} Data transfer request: {2}",
			ticket.getJob().getUuid(), this.getClass().getSimpleName(),
			PluginInfoService.getService().getRequestDump(request));

		DataTransferSessionHandler handler = createDataTransferSessionHandler(ticket, request, state);
		try {

			Transporter transporter = getTransporter(ticket, state);
			// For physical backup jobs without reverse connect, take the proxy info from the job object
			if (ticket.getJob() instanceof PhysicalBackupJob && !state.shouldReverseConnect()) {
				// Assumes every `PhysicalBackupJob` implements
				// `SupportsDirectConnectProxyTransporterInfo`; a null proxy info leaves the
				// transporter info unchanged.
				TransporterHostProxyInfo transporterHostProxyInfo = ((SupportsDirectConnectProxyTransporterInfo) ticket.getJob()).getTransporterHostProxyInfo();
				if (Objects.nonNull(transporterHostProxyInfo)) {
					transporter.getInfo().setTransporterHostProxyInfo(transporterHostProxyInfo);
				}
			}
			new RemoteConnection(ticket.getUuid(), handler)
				.setConnectRetries(3).setConnectRetryInterval(1000 * 60, 1000 * 60 * 5).setIdleTimeout(5 * 60)
				.setStallTimeout(30 * 60).setSendCancel(true)
				.send(transporter, request, ticket.getStopToken());
		} catch (ActionException ex) {
			super.handleReverseConnectByException(ticket, request, state, handler, ex);
		}
		state.getStateInfo().completedDataTransferCycle();
	}

}
