/*
 * Restores a backed-up VM's disks into a recovered vCloud VM. The action sends one or more RECOVER
 * transfer requests, each naming the backup savepoint as the source and the target VM as the
 * destination. doExecute drives the transfer loop and calls buildRequest on each pass. The
 * hasEncryptedSource value that doExecute sets is read by buildRequest, so encryption must be
 * decided before the first request is built. execute maps each failure reason to a notification
 * event. commit and cleanup both run cleanupHotAdd to detach the hot-added disks from the
 * transporter VM and report their removal.
 */
package com.ralvidex.nbr.controller.vcloud.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.ConnectionHint;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryJob;
import com.company.product.api.plugin.plugins.vcloud.transporter.model.VcloudTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DataActionBase;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.ralvidex.nbr.controller.vcloud.job.VcloudJobTicket;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vcloud.utils.VcloudService;
import com.ralvidex.nbr.controller.vcloud.utils.Vm;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Transfer action for vCloud disk recovery. It expects the ticket and state to be a
 * VcloudJobTicket and a RecoveryState, and every entry point casts them.
 */
public class RecoverDisksAction extends DataActionBase {

	/**
	 * Builds one transfer request for the current batch of disks. The source endpoint points at a
	 * single savepoint of the source backup in its repository. The target endpoint carries the
	 * target host's connection data, the recovered VM reference and a flag word. Throws
	 * ActionException when the hot-add configuration is inconsistent or the target has no
	 * thumbprint.
	 */
	private PrimaryProtocol.Request.Builder buildRequest(final VcloudJobTicket ticket, final RecoveryState state) throws ActionException {
		final BackupRecoveryJob recover = ticket.getBackupRecoveryJob();
		final PrimaryProtocol.Request.Endpoint.Builder source = PrimaryProtocol.Request.Endpoint.newBuilder()
			.setRepository(BackupProtocolUtils.buildRepository(recover.getSourceBackupRepository()))
			.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
				.setId(recover.getSourceBackupObject().getIdentifier())
				.addPoints(recover.getSourceSavepointIdentifier()))
			.setBandwidthLimit(ticket.getSourceBandwidthLimit())
			;

		// Flags start at 0 for a target where isVc() is true, and at skipVMotionFlag() otherwise.
		// Example: a non-vc target with hot-add usable and transport mode HOT_ADD ends up as
		// skipVMotion | allowHotAdd | forceLimitMode | the target's version flag.
		int flags = ticket.getVcloudTarget().isVc() ? 0 : PrimaryProtocolExtender.skipVMotionFlag();
		// Hot-add is offered only when both the ticket and the recovery state allow it. Forcing
		// the mode is added only when the job explicitly asks for HOT_ADD transport.
		if(ticket.utilizeTargetHotAdd() && state.allowHotAdd()) {
			flags |= PrimaryProtocolExtender.allowHotAddFlag();
			// This branch fails when the job demands HOT_ADD transport but hot-add cannot be used.
			// execute maps the resulting INVALID_ARGUMENT to a target-side error event.
			if(JobConstants.TRANSPORT_MODE.HOT_ADD == recover.getTransportMode()) {
				flags |= PrimaryProtocolExtender.forceLimitModeFlag();
			}
		} else if(JobConstants.TRANSPORT_MODE.HOT_ADD == recover.getTransportMode()) {
			// incorrect job configuration
			throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
		}
		// Ors in a flag that the target derives from the target host info. This is applied after
		// the hot-add decisions, regardless of which branch ran.
		flags |= ticket.getVcloudTarget().getVddkVersionFlag(recover.getTargetHostInfo());
		final String thumbprint = ticket.getVcloudTarget().getThumbprint();
		// Without a thumbprint the target connection is refused up front. The error is a
		// CONNECTION failure whose event and hint name the target host, so no request is built or
		// sent.
		if(null == thumbprint) {
			final VcloudActionException exception = (VcloudActionException) new VcloudActionException(VcloudActionException.VcloudFailureReason.CONNECTION)
				.setEvent(ticket.getEvent().create(NotificationService.ID.error15, RoleHint.target()))
				.setHint(recover.getTargetHostInfo().getHost());
			throw exception;
		}
		final PrimaryProtocol.Request.Endpoint.Builder target = PrimaryProtocol.Request.Endpoint.newBuilder()
			.setVmware(PrimaryProtocol.Request.VMwareEndpoint.newBuilder()
				.setHost(recover.getTargetHostInfo().getHost())
				.setPort(recover.getTargetHostInfo().getPort())
				.setUser(recover.getTargetHostInfo().getUsername())
				.setPassword(recover.getTargetHostInfo().getPassword())
				.setThumbprint(null != thumbprint ? thumbprint : "")
				.setVm(state.getRecoveredVmMor())
				.setFlags(flags)
				)
			.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder().setId(recover.getSourceBackupObject().getIdentifier()))
			.setBandwidthLimit(ticket.getTargetBandwidthLimit())
			;
		// The base request is created first so that the cipher setup can modify both it and the
		// target endpoint. Source and target are attached last.
		final PrimaryProtocol.Request.Builder request = transferRequest(PrimaryProtocolExtender.Command.RECOVER.getCode(), ticket, state, false);
		// Set by doExecute when the ticket uses backup encryption. The cipher parameters receive
		// the source's backup info builder.
		if(hasEncryptedSource) {
			setupRecoveryCipherParams(ticket, state, target, request, source.getBackup());
		}
		return request
			.setSource(source)
			.setTarget(target)
			;
	}

	/**
	 * Runs the whole recovery: validates the disk set, then sends requests until the state reports
	 * no disks left. It then marks the data transfer as finished and, if hot-add was used, probes
	 * the transporter's hot-add state.
	 */
	private void doExecute(final VcloudJobTicket ticket, final RecoveryState state) throws ActionException {
		// An empty disk map fails immediately with EMPTY_DISKS_SET and an attached event, before
		// any state is changed.
		if(state.getCurrentDisksState().isEmpty()) {
			throw new ActionException(ActionException.FailureReason.EMPTY_DISKS_SET)
				.setEvent(ticket.getEvent().create(NotificationService.ID.empty));
		}
		// Encryption turns on reverse connect in the state. execute reads that setting back to
		// decide whether source or target is blamed for transporter connection errors.
		if(ticket.useBackupEncryption()) {
			hasEncryptedSource = true;
			state.setReverseConnect(true);
		}
		final int transferCycles = calculateTransferCycles(ticket, state);
		// The cycle count is recorded only when more than one pass is expected.
		if(transferCycles > 1) {
			state.getStateInfo().setDataTransferCycles(transferCycles);
		}
		while(state.hasCurrentDisksToProcess()) {
			final PrimaryProtocol.Request.Builder request = buildRequest(ticket, state);
			// A request with zero disks ends the loop early. finishedDataTransfer below still runs
			// in that case.
			if(0 == request.getDisksCount()) {
				PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Empty set of disks, no more disks to precess on current run");
				break;
			}
			// When the request carries the hot-add flag, each destination disk path is reported to
			// the watchdog as created on the transporter VM, before the transfer starts.
			// cleanupHotAdd later reports the matching removals.
			if(0 != (request.getTarget().getVmware().getFlags() & PrimaryProtocolExtender.allowHotAddFlag())) {
				final String transporterMor = ticket.getTargetVcloudTransporter().getVmMorId();
				request.getDisksList().stream().forEach(pair -> {
					ticket.getWatchdog().reportCreation(new ReportCreationRequest(
						Constants.TYPE.VM, transporterMor,
						Constants.TYPE.VIRTUAL_DISK, pair.getDstPath(), RoleHint.targetTransporter()));
				});
			}
			transfer(ticket, request, state);
		}
		state.getStateInfo().finishedDataTransfer();
		// Collects target disk paths that are not skipped and have a current target value, using
		// the same filter as cleanupHotAdd.
		if(ticket.utilizeTargetHotAdd() && state.allowHotAdd()) {
			// run test transporter with HA
			final List<String> disks = state.getCurrentDisksState().values().stream()
				.filter(disk -> (false == disk.shouldSkip() && null != disk.getTargetCurrent()))
				.map(DiskState::getTargetCurrent).collect(Collectors.toList());
			if(false == disks.isEmpty()) {
				VcloudService target = null;
				try {
					final VcloudTransporterHostInfo transporter = ticket.getTargetVcloudTransporter();
					target = new VcloudService(transporter.getHostInfo());
					int index = 0;
					// The first pass skips the pause. The condition calls testHotAdd while index
					// is 0 to 5, which is at most six calls. A 10-second pause comes before every
					// repeat, and the loop repeats only while testHotAdd returns true.
					do {
						if(index > 0) {	// pause between attempts
							try {
								Thread.sleep(10 * 1000);
							} catch(InterruptedException error) {
							}
						}
					} while(index++ < 6 && Vm.testHotAdd(transporter.getVmMorId(), disks, target));
					// Returns after the probe; finally still closes the service. An
					// ActionException while connecting or probing is swallowed, so the probe can
					// never fail the recovery.
					return;
				} catch(ActionException noTarget) {//that was an attempt to test hot-add, not necessary
				} finally {
					if(null != target) {
						target.close();
					}
				}
			}
		}
	}

	/**
	 * Runs doExecute and, on ActionException, attaches a notification event chosen by the failure
	 * reason. The same exception is then rethrown. Reasons not listed keep whatever event they
	 * already carry.
	 */
	@Override
	public void execute(final JobTicket tJobTicket, final ExecutionState<?> tState) throws ActionException {
		try {
			doExecute((VcloudJobTicket)tJobTicket, (RecoveryState)tState);
		} catch(ActionException ex) {
			switch(ex.getReason()) {
			case INVALID_ARGUMENT:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.target()));
				break;
			// For direct-connect transporters a separate event id is used. The role hint is target
			// when reverse connect is on and source otherwise.
			case INVALID_ADDRESS:
			case TRANSPORTER_CONNECTION_REFUSED:
			case TRANSPORTER_CONNECTION_TIMEDOUT:
			case TRANSPORTER_CONNECTION:
				if(tJobTicket.hasDirectConnectTransporter()) {
					ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.novpn2, ex, tJobTicket.detectTransporterRoleHint(tState.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
				} else {
					ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error13, ex, tJobTicket.detectTransporterRoleHint(tState.shouldReverseConnect() ? RoleHint.target() : RoleHint.source(), ex)));
				}
				break;
			// Proxy-host connection errors use the opposite role choice: source when reverse
			// connect is on, target otherwise.
			case TRANSPORTER_PROXY_HOST_CONNECTION:
				if(tJobTicket.hasDirectConnectTransporter()) {
					ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.novpn2, ex, tJobTicket.detectTransporterRoleHint(tState.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
				} else {
					ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error13, ex, tJobTicket.detectTransporterRoleHint(tState.shouldReverseConnect() ? RoleHint.source() : RoleHint.target(), ex)));
				}
				break;
			case TRANSPORTER_SOURCE_OBJECT_IS_FULL:
			case TRANSPORTER_TARGET_OBJECT_IS_FULL:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error28, ex));
				break;
			case TRANSPORTER_TARGET_HOST_CONNECTION:
			case TRANSPORTER_TARGET_HOST_AUTHENTICATION:
			case TRANSPORTER_TARGET_HOST_TIMEOUT:
			case TRANSPORTER_TARGET_HOST_LOST:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error11, ex, RoleHint.target(), ConnectionHint.transporterToHost()));
				break;
			case TRANSPORTER_TARGET_HOST_NOT_FOUND:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error81, ex, RoleHint.target()));
				break;
			case TRANSPORTER_TARGET_SECONDARY_HOST_NOT_FOUND:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error82, ex, RoleHint.target()));
				break;
			case TRANSPORTER_TARGET_NOT_LICENSED:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error91, ex, RoleHint.target()));
				break;
			case TRANSPORTER_PROXY_HOST_TIMEOUT:
			case TRANSPORTER_PROXY_PROTOCOL_ERROR:
				if(tJobTicket.hasDirectConnectTransporter()) {
					ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.target()));
				} else {
					ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
				}
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
			case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
			case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
			case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_PERM:
			case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.joex141, ex));
				break;
			case TRANSPORTER_BACKUP_OBJECT_MISSING:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
			case TRANSPORTER_BACKUP_DISK_CORRUPTED:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error71, ex));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_IO:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
				break;
			case TRANSPORTER_INTERNAL_ERROR:
			case TRANSPORTER_RESOURCES_ERROR:
			case TRANSPORTER_PROTOCOL_ERROR:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
				break;
			// The event depends on whether the job uses backup encryption.
			case TRANSPORTER_DATA_TRANSFER_ERROR:
				if(tJobTicket.useBackupEncryption()) {
					ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.becr002, ex));
				} else {
					ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error324, ex));
				}
				break;
			// These disk library errors are marked non-critical after their event is set.
			case TRANSPORTER_DISKLIB_ERROR:
			case TRANSPORTER_PROXY_DISKLIB_ERROR:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error113, ex, RoleHint.target()));
				ex.setCritical(false);
				break;
			case TRANSPORTER_TARGET_OBJECT_IS_BUSY:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error130, ex, RoleHint.target()));
				break;
			// Under HOT_ADD transport mode these target-object errors are reported like an invalid
			// argument and forced critical. In other modes they get the generic target-object
			// event.
			case TRANSPORTER_TARGET_OBJECT_GENERIC:
			case TRANSPORTER_TARGET_OBJECT_OPEN:
				if(((VcloudJobTicket)tJobTicket).getTransporterMode() == JobConstants.TRANSPORT_MODE.HOT_ADD) {
					ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error87, ex, RoleHint.target()));
					ex.setCritical(true);
				} else {
					ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error17, ex));
				}
				break;
			case TRANSPORTER_TARGET_OBJECT_NOT_FOUND:
			case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error17, ex));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT:
				ex.setEvent(tJobTicket.getEvent().create(NotificationService.ID.error320, ex, RoleHint.source()));
				break;
			default:
				break;
			}
			throw ex;
		}
	}

	/**
	 * Detaches hot-added disks from the target transporter VM. This runs only when hot-add was
	 * usable and at least one non-skipped disk has a target path. The watchdog gets a removal
	 * report per disk only when Vm.cleanupHotAdd returns true. A connection failure here is
	 * ignored, and the service is closed in every case.
	 */
	private void cleanupHotAdd(final VcloudJobTicket ticket, final RecoveryState state) {
		if(ticket.utilizeTargetHotAdd() && state.allowHotAdd()) {
			final List<String> disks = state.getCurrentDisksState().values().stream()
				.filter(disk -> (false == disk.shouldSkip() && null != disk.getTargetCurrent()))
				.map(DiskState::getTargetCurrent).collect(Collectors.toList());
			if(false == disks.isEmpty()) {
				VcloudService service = null;
				try {
					final VcloudTransporterHostInfo transporter = ticket.getTargetVcloudTransporter();
					service = new VcloudService(transporter.getHostInfo());
					if(Vm.cleanupHotAdd(transporter.getVmMorId(), disks, service)) {
						disks.stream().forEach(disk -> ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(Constants.TYPE.VM, transporter.getVmMorId(), Constants.TYPE.VIRTUAL_DISK, disk)));
					}
				} catch(ActionException noTransporter) {//that was an attempt to cleanup hot-add, not necessary
				} finally {
					if(null != service) {
						service.close();
					}
				}
			}
		}
	}

	/**
	 * Success and cleanup paths share the same hot-add detach logic.
	 */
	@Override
	public void commit(final JobTicket jobTicket, final ExecutionState<?> state) throws ActionException {
		cleanupHotAdd((VcloudJobTicket) jobTicket, (RecoveryState) state);
	}

	@Override
	public void cleanup(final JobTicket jobTicket, final ExecutionState<?> state) throws ActionException {
		cleanupHotAdd((VcloudJobTicket) jobTicket, (RecoveryState) state);
	}
}
