/*
 * Prepares a backup restore point for flash boot. It sends a prepare command to the source
 * transporter, stores the returned iSCSI portals in the state and records one disk for each
 * returned target. execute skips the whole step when the state already holds disks. On failure,
 * execute attaches a user-facing notification chosen by the failure reason and rethrows. cleanup
 * sends a matching release command for the first portal and all disk targets when portals were
 * stored, logs any ActionException from it as a warning, and then clears the portals.
 */
package com.ralvidex.nbr.controller.backup.flash;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.flr.remote.FlrSessionHandler;
import com.ralvidex.nbr.controller.backup.flr.remote.IscsiTarget;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.FlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

public class PrepareTargetsAction extends ActionBase {
	/**
	 * These values use the same unit as RemoteConnection's timeout setters. CONNECT_TIMEOUT bounds
	 * writes, and the other two bound the idle wait for the prepare and release replies.
	 */
	private static final int CONNECT_TIMEOUT = 60;
	private static final int PREPARE_TIMEOUT = 60 * 3;
	private static final int RELEASE_TIMEOUT = 60 * 5;

	/**
	 * When true, prepareFlags picks the standard access flag instead of the custom one. It
	 * defaults to custom.
	 */
	private boolean standardIscsiAccess = false;

	public PrepareTargetsAction() {
	}

	public PrepareTargetsAction(boolean standardIscsiAccess) {
		this.standardIscsiAccess = standardIscsiAccess;
	}

	/**
	 * Exactly one access flag is set, and the parallel-commands flag is always added. The
	 * debug-log bit is ORed in only when debugLog is true, which doExecute derives from the
	 * transporter's DEBUG logging level.
	 */
	static int prepareFlags(boolean standardIscsiAccess, boolean debugLog) {
		int flags = standardIscsiAccess
				? PrimaryProtocolExtender.flrRemoteStandardAccessFlag()
				: PrimaryProtocolExtender.flrRemoteCustomAccessFlag();
		flags |= PrimaryProtocolExtender.flrParallelCommandsFlag();
		if (debugLog) {
			flags |= PrimaryProtocolExtender.debugLogFlag();
		}
		return flags;
	}

	private void doExecute(JobTicket ticket, ExecutionState<DiskState> state) throws
		ActionException {
		Transporter transporter = ticket.getSourceTransporter();

		PrimaryProtocol.Request.Builder prepare = PrimaryProtocol.Request.newBuilder();

		int flags = PrepareTargetsAction.prepareFlags(
			standardIscsiAccess,
			transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG
		);

		// The id joins the ticket uuid and a per-state call counter, so each remote call in a job
		// gets a distinct id. The same id is given to the handler as its token.
		prepare
			.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
			.setCommand(PrimaryProtocolExtender.Command.PREPARE_BACKUP.getCode())
			.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
				.setRepository(BackupProtocolUtils.buildRepository(ticket.getSourceRepository()))
				.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
					.setId(ticket.getSourceBackup())
					.addPoints(ticket.getSourceSavepoint())
				)
			)
			.setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
				.setRangeStart(transporter.getDataPortRangeStart())
				.setRangeEnd(transporter.getDataPortRangeEnd())
			)
		;
		prepare.setFlags(flags);
		ProtobufRequestUtils.setupRecoverySessionCipherParams(prepare, ticket.getBackupEncryptionInfo());

		FlrSessionHandler handler = new FlrSessionHandler(prepare.getId());
		// The portal check below reads the handler right after send returns, so send must have
		// filled the handler by then.
		new RemoteConnection(ticket.getUuid(), handler)
			.setConnectRetries(1)
			.setWriteTimeout(CONNECT_TIMEOUT)
			.setIdleTimeout(PREPARE_TIMEOUT)
			.send(transporter, prepare, ticket.getStopToken());

		// Without a portal there is nothing to attach, so the step fails with INTERNAL_ERROR.
		// execute maps that reason to the default error141 notification.
		if (null == handler.getPortals() || handler.getPortals().isEmpty()) {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}

		((FlashBootState) state).setIscsiPortals(handler.getPortals());

		// Adds one DiskState per returned target, in the handler's order. The target name is
		// stored as the target base, which cleanup later lists in the release request.
		for (int i = 0; i < handler.getTargets().size(); ++i) {
			IscsiTarget target = handler.getTargets().get(i);
			DiskState disk = state.newDisk();
			disk
				.setUuid(target.getUuid())
				.setLabel(target.getLabel())
				.setTargetBase(target.getName())
				.setCapacity(target.getCapacity())
			;
			state.addDiskState(disk);
		}
	}

	@Override
	public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		// A state that already holds disks is treated as prepared, so no second prepare request is
		// sent.
		if (null != state.getDisksState() && !state.getDisksState().isEmpty()) {
			return;
		}
		try {
			// This cast is unchecked. Callers must pass a state whose disks are DiskState, and
			// doExecute also casts it to FlashBootState.
			doExecute(ticket, (ExecutionState<DiskState>) state);
		} catch (StoppedActionException e) {
			throw e;
		} catch (ActionException e) {
			// Each reason picks a notification id. Connection failures pick novpn2 when the ticket
			// has a direct-connect transporter and error13 otherwise. Most events carry a source
			// role hint. Object corruption, a missing restore point, disk corruption, a busy
			// portal and unknown reasons carry none.
			switch (e.getReason()) {
				case INVALID_ADDRESS:
				case TRANSPORTER_CONNECTION_REFUSED:
				case TRANSPORTER_CONNECTION_TIMEDOUT:
				case TRANSPORTER_CONNECTION:
					if (ticket.hasDirectConnectTransporter()) {
						e.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, e,
							new RoleHint[]{RoleHint.source()}));
					} else {
						e.setEvent(ticket.getEvent().create(NotificationService.ID.error13, e,
							new RoleHint[]{RoleHint.source()}));
					}
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
				case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
				case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error52, e,
						new RoleHint[]{RoleHint.source()}));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error99, e,
						new RoleHint[]{RoleHint.source()}));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error100, e,
						new RoleHint[]{RoleHint.source()}));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
				case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error5, e,
						new RoleHint[]{RoleHint.source()}));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_PERM:
				case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error6, e,
						new RoleHint[]{RoleHint.source()}));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error85, e,
						new RoleHint[]{RoleHint.source()}));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error8, e,
						new RoleHint[]{RoleHint.source()}));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error98, e,
						new RoleHint[]{RoleHint.source()}));
					break;
				case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
					e.setEvent(ticket.getEvent().create(NotificationService.ID.joex141, e, new Hint[0]));
					break;
				case TRANSPORTER_BACKUP_OBJECT_MISSING:
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error4, e,
						new RoleHint[]{RoleHint.source()}));
					break;
				case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
				case TRANSPORTER_BACKUP_DISK_CORRUPTED:
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error71, e, new Hint[0]));
					break;
				case TRANSPORTER_FLR_PORTAL_BUSY:
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error143, e, new Hint[0]));
					break;
				default:
					e.setEvent(ticket.getEvent().create(NotificationService.ID.error141, e, new Hint[0]));
					break;
			}
			// The same exception is rethrown with its event attached, so the step still fails.
			throw e;
		}
	}

	private void doCleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		// Nothing is released when prepare never stored a portal, for example when it failed or
		// cleanup already ran.
		if (null != ((FlashBootState) state).getIscsiPortals()
				&& !((FlashBootState) state).getIscsiPortals().isEmpty()) {
			// Release backup portal.
			FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();

			// Only the first portal is sent, together with the target base of every recorded disk.
			iscsi.setPortal(((FlashBootState) state).getIscsiPortals().get(0));
			for (DiskState disk : state.getDisksState().values()) {
				iscsi.addTargets(disk.getTargetBase());
			}

			Transporter host = ticket.getSourceTransporter();

			PrimaryProtocol.Request.Builder release = PrimaryProtocol.Request.newBuilder()
				.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
				.setCommand(PrimaryProtocolExtender.Command.RELEASE_BACKUP.getCode())
				.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
					.setRepository(BackupProtocolUtils.buildRepository(ticket.getSourceRepository()))
					.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
						.setId(ticket.getSourceBackup())
						.addPoints(ticket.getSourceSavepoint())
					)
				)
				.setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
					.setRangeStart(host.getDataPortRangeStart())
					.setRangeEnd(host.getDataPortRangeEnd())
				)
				.setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder()
					.setIscsi(iscsi)
				);

			// A new handler is built for the release, and its results are not read afterwards.
			FlrSessionHandler handler = new FlrSessionHandler(release.getId());
			new RemoteConnection(ticket.getUuid(), handler)
				.setConnectRetries(1)
				.setWriteTimeout(CONNECT_TIMEOUT)
				.setIdleTimeout(RELEASE_TIMEOUT)
				.send(host, release, null);
		}
	}

	@Override
	public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		// Release failures of type ActionException are only logged as warnings. The portals are
		// then set to null even after a failed release, so a repeated cleanup sends nothing.
		try {
			doCleanup(ticket, state);
		} catch (ActionException e) {
			PluginInfoService.getService().warn(
				PluginInfoService.Component.GENERAL, "Ignoring exception", e
			);
		}
		((FlashBootState) state).setIscsiPortals(null);
	}
}
