/*
 * Prepares iSCSI targets for a backup restore point on the source transporter, records them in the
 * job state as disks, and releases them again at cleanup. execute returns at once when disks are
 * already recorded; otherwise doExecute sends a PREPARE_BACKUP request, stores the returned
 * portals on the FlashBootState, and adds one DiskState per returned target. When preparation
 * fails, execute attaches a notification event chosen from the failure reason and rethrows.
 * cleanup sends RELEASE_BACKUP for the first portal and every recorded target, logs and swallows
 * any failure, then clears the portals. The state passed in must be a FlashBootState, since both
 * paths cast to it.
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

public class PrepareTargetsAction extends ActionBase {
	/**
	 * Used as the write timeout of both connections; PREPARE_TIMEOUT and RELEASE_TIMEOUT are the
	 * idle timeouts of the prepare and release connections.
	 */
	private static final int CONNECT_TIMEOUT = 60;
	private static final int PREPARE_TIMEOUT = 180;
	private static final int RELEASE_TIMEOUT = 300;
	/**
	 * Stays false with the no-argument constructor, which selects the custom-access flag over the
	 * standard-access flag in doExecute.
	 */
	private boolean standardIscsiAccess = false;

	public PrepareTargetsAction() {
		super();
	}

	public PrepareTargetsAction(boolean standardIscsiAccess) {
		super();
		this.standardIscsiAccess = standardIscsiAccess;
	}

	/**
	 * Prepare disks for FLR via iSCSI.
	 * 
	 * @throws ActionException
	 */
	private void doExecute(JobTicket ticket, ExecutionState<DiskState> state) throws ActionException {
		final Transporter transporter = ticket.getSourceTransporter();

		// The access flag is the base value, and the debug flag is OR-ed into it below, so a DEBUG
		// transporter sends both bits.
		int flags = standardIscsiAccess ?
				PrimaryProtocolExtender.flrRemoteStandardAccessFlag()
				:
					PrimaryProtocolExtender.flrRemoteCustomAccessFlag()
				;

				if (transporter.getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG) {
					flags |= PrimaryProtocolExtender.debugLogFlag();
				}

				// The id joins the ticket UUID and the state's next call index, so UUID "u" with
				// index 2 gives "u-2". The handler below is keyed by this same id.
				PrimaryProtocol.Request.Builder prepare = PrimaryProtocol.Request.newBuilder()
						.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
						.setCommand(PrimaryProtocolExtender.Command.PREPARE_BACKUP.getCode())
						.setFlags(flags)
						.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
								.setRepository(BackupProtocolUtils.buildRepository(ticket.getSourceRepository()))
								.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
										.setId(ticket.getSourceBackup())
										.addPoints(ticket.getSourceSavepoint())))
										.setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
												.setRangeStart(transporter.getDataPortRangeStart())
												.setRangeEnd(transporter.getDataPortRangeEnd()))
												;

				// The handler collects the portals and targets from the prepare response;
				// doExecute reads both from it after send returns.
				FlrSessionHandler handler = new FlrSessionHandler(prepare.getId());
				// Makes a single connect retry, and passes the ticket's stop token so that a
				// stopped job can interrupt the prepare call.
				new RemoteConnection(ticket.getUuid(), handler)
				.setConnectRetries(1)
				.setWriteTimeout(CONNECT_TIMEOUT)
				.setIdleTimeout(PREPARE_TIMEOUT)
				.send(transporter, prepare, ticket.getStopToken())
				;

				// A response with no portal fails with INTERNAL_ERROR before the state is touched,
				// so no portals or disks are recorded and cleanup has nothing to release.
				if ((null == handler.getPortals()) || handler.getPortals().isEmpty()) {
					throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
				}

				((FlashBootState) state).setIscsiPortals(handler.getPortals());

				for (int i = 0; i < handler.getTargets().size(); i++) {
					IscsiTarget target = (IscsiTarget) handler.getTargets().get(i);
					DiskState disk = state.newDisk();
					// The target name is stored as the disk's target base; doCleanup later sends
					// these names back to release them.
					disk.setUuid(target.getUuid())
					.setLabel(target.getLabel())
					.setTargetBase(target.getName())
					.setCapacity(target.getCapacity())
					;

					// Once a disk is added, the disk map is non-empty, so a later execute returns
					// early and cleanup sends a release.
					state.addDiskState(disk);
				}
	}

	@Override
	public void execute(JobTicket ticket, ExecutionState<?> state)
			throws ActionException {
		// Disks already present means an earlier run prepared the targets, so nothing is sent
		// again.
		if ((null != state.getDisksState()) && (false == state.getDisksState().isEmpty())) {
			// Target(s) already prepared
			return;
		}

		try {
			doExecute(ticket, (ExecutionState<DiskState>) state);
		} catch (StoppedActionException ex) {
			throw ex;
		} catch (ActionException ex) {
			// Maps the failure reason to a notification ID. Connection and repository failures
			// carry a source role hint; object, disk, portal-busy and unknown failures carry no
			// hint.
			switch (ex.getReason()) {
			case INVALID_ADDRESS:
			case TRANSPORTER_CONNECTION_REFUSED:
			case TRANSPORTER_CONNECTION_TIMEDOUT:
			case TRANSPORTER_CONNECTION:
				// The same connection failures get a different notification ID when the ticket
				// uses a direct-connect transporter.
				if (ticket.hasDirectConnectTransporter()) {
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, new Hint[]{RoleHint.source()}));
				} else {
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, new Hint[]{RoleHint.source()}));
				}
				break;

			case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
			case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
			case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, new Hint[]{RoleHint.source()}));
				break;

			case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, new Hint[]{RoleHint.source()}));
				break;

			case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, new Hint[]{RoleHint.source()}));
				break;

			case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, new Hint[]{RoleHint.source()}));
				break;

			case TRANSPORTER_BACKUP_REPOSITORY_PERM:
			case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, new Hint[]{RoleHint.source()}));
				break;

			case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, new Hint[]{RoleHint.source()}));
				break;

			case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, new Hint[]{RoleHint.source()}));
				break;

			case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, new Hint[]{RoleHint.source()}));
				break;

			case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex, new Hint[0]));
				break;
			case TRANSPORTER_BACKUP_OBJECT_MISSING:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, new Hint[]{RoleHint.source()}));
				break;
			case TRANSPORTER_BACKUP_DISK_CORRUPTED:
			case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex, new Hint[0]));
				break;
				
			case TRANSPORTER_FLR_PORTAL_BUSY:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error143, ex, new Hint[0]));
				break;

			// Any reason not listed above, INTERNAL_ERROR from the empty-portal check included,
			// falls back to this generic notification.
			default:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error141, ex, new Hint[0]));
				break;
			}

			// Rethrown with the event attached, so the failure still ends the action.
			throw ex;
		}
	}

	private void doCleanup(JobTicket ticket, final ExecutionState<?> state) throws ActionException {
		// Releases only when both disks and portals are recorded; after cleanup has cleared the
		// portals, a second cleanup sends nothing.
		if ((null != state.getDisksState()) && (false == state.getDisksState().isEmpty())
				&& ((null != ((FlashBootState) state).getIscsiPortals())
						&& (false == ((FlashBootState) state).getIscsiPortals().isEmpty()))) {
			FlrProtocol.IscsiHint.Builder iscsi = FlrProtocol.IscsiHint.newBuilder();
			// Only the first portal is used
			iscsi.setPortal((String) ((FlashBootState) state).getIscsiPortals().get(0));

			// Each recorded disk adds its target base, so every target from the prepare step is
			// named in the single release request.
			for (final Object entry : state.getDisksState().values()) {
				DiskState disk = (DiskState) entry;
				iscsi.addTargets(disk.getTargetBase());
			}

			Transporter host = ticket.getSourceTransporter();
			// Repeats the prepare request's source endpoint and data ports, sets no flags, and
			// adds the iSCSI hint under the FLR part.
			PrimaryProtocol.Request.Builder release = PrimaryProtocol.Request.newBuilder()
					.setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
					.setCommand(PrimaryProtocolExtender.Command.RELEASE_BACKUP.getCode())
					.setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
							.setRepository(BackupProtocolUtils.buildRepository(ticket.getSourceRepository()))
							.setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
									.setId(ticket.getSourceBackup())
									.addPoints(ticket.getSourceSavepoint())))
									.setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
											.setRangeStart(host.getDataPortRangeStart())
											.setRangeEnd(host.getDataPortRangeEnd()))
											.setFlr(PrimaryProtocol.Request.FlrRequest.newBuilder()
													.setIscsi(iscsi))
													;

			FlrSessionHandler handler = new FlrSessionHandler(release.getId());
			// Passes null in place of the ticket's stop token and uses the longer release idle
			// timeout.
			new RemoteConnection(ticket.getUuid(), handler)
			.setConnectRetries(1)
			.setWriteTimeout(CONNECT_TIMEOUT)
			.setIdleTimeout(RELEASE_TIMEOUT)
			.send(host, release, null)
			;
		}
	}

	/**
	 * Release failures are only logged as warnings, so cleanup never throws them; the portals are
	 * cleared either way.
	 */
	@Override
	public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		try {
			doCleanup(ticket, state);
		} catch (ActionException ignore) {
			PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Ignoring exception", ignore);
		}

		((FlashBootState) state).setIscsiPortals(null);
	}
}
