/*
 * Prepares a backup run to continue from a backup that already exists on the target. It picks a
 * rollback point if none is set, then reads that backup's description from the target transporter
 * over a remote connection and turns the returned folders into disk states. doExecute then
 * requires exactly one such disk, relabels it after the job's source item, chooses its diff base
 * action and passes it to PrepareBackupStateAction.prepareBackup. execute is the entry point: it
 * casts the generic ticket and state to their Office 365 types, attaches a notification event to
 * transporter failures and rethrows them.
 */
package com.ralvidex.nbr.controller.office365.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.office365.backup.state.Office365BackupState;
import com.ralvidex.nbr.controller.office365.job.Office365JobTicket;
import com.ralvidex.nbr.controller.office365.state.DiskState;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.HashUtils;

import java.util.HashMap;
import java.util.UUID;

public class RestoreBackupStateAction extends ActionBase {

	/**
	 * Reads the backup at the state's rollback point and returns one new disk state per reported
	 * folder, keyed by folder label. It overwrites the state's previous block size, and its config
	 * hash only when a config came back. Folders that share a label collapse into one entry, with
	 * the later one in map iteration order replacing the earlier.
	 */
	private static HashMap<String, DiskState> restoreTargetState( //
			Office365JobTicket ticket, //
			Office365BackupState state //
	) throws ActionException {
		final PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest( //
				ticket, //
				state, //
				ticket.getTargetTransporter(), //
				ticket.getTargetRepository(), //
				ticket.getTargetBackup(), //
				state.getRollbackPoint() //
		);

		final BackupSessionHandler handler = new BackupSessionHandler(request.getId());

		// Allows up to 3 connect retries, with retry-interval arguments of 1*60*1000 = 60000 and
		// 5*60*1000 = 300000 and an idle timeout of 5*60 = 300. The ticket's stop token is passed
		// so a job stop can interrupt the call.
		new RemoteConnection(ticket.getUuid(), handler) //
				.setConnectRetries(3) //
				.setConnectRetryInterval(1L * 60L * 1000L, 5L * 60L * 1000L) //
				.setIdleTimeout(5 * 60) //
				.send(ticket.getTargetTransporter(), request, ticket.getStopToken());

		// An unset backup type on the state compares as SAAS here, because of the default in
		// getBackupType.
		if (handler.getType() != state.getBackupType()) {
			throw new ActionException( //
					ActionException.FailureReason.INVALID_ARGUMENT, "Mapping to non-matching backup type" //
			);
		}

		if (null != handler.getConfig()) {
			state.setConfigHash(HashUtils.hash(handler.getConfig()));
		}

		state.setPreviousBlockSize(handler.getBlockSize());

		final HashMap<String, DiskState> labeledTargets = new HashMap<>();

		for (String id : handler.getFolders().keySet()) {
			BackupSessionHandler.FolderHint hint = handler.getFolders().get(id);
			DiskState target = state.newDisk();
			// The uuid and label both take the folder label for now; doExecute later replaces both
			// with the source item identifier.
			target.setUuid(hint.getLabel()) //
					.setLabel(hint.getLabel()) //
					.setTargetBase(hint.getFolder()) //
					.setBaseId(hint.getId());

			labeledTargets.put(hint.getLabel(), target);
		}

		return labeledTargets;
	}

	private void doExecute( //
			Office365JobTicket ticket, //
			Office365BackupState state //
	) throws ActionException {
		// A rollback point already in the state is kept, so a repeated run reads the same backup.
		// Only when none is set is the latest target recovery point chosen.
		if (null == state.getRollbackPoint()) {
			state.setRollbackPoint(BackupProtocolUtils.latestTargetRecoverypoint(ticket, state));
		}

		HashMap<String, DiskState> labeledDisks = restoreTargetState(ticket, state);

		// Exactly one distinct folder label must come back. An empty backup fails here, and so do
		// two or more labels.
		if (labeledDisks.size() != 1) {
			throw new ActionException( //
					ActionException.FailureReason.INVALID_ARGUMENT, "Mapping to invalid target" //
			);
		}

		state.getCurrentDisksState().clear();

		DiskState disk = labeledDisks.values().iterator().next();

		String label = ticket //
				.getBackupJob() //
				.getSourceItem() //
				.getIdentifier();

		// The target current value comes from the state's recovery point, not from the rollback
		// point that was read.
		disk.setUuid(label) //
				.setLabel(label) //
				.setTargetCurrent(state.getRecoveryPoint()) //
				.setTag(1);

		// A full run with an active backup drops the restored base and starts a fresh random base
		// id, using the base only when the tracking mode is not NONE. Otherwise a non-empty
		// restored base gets REBUILD. With no base, a tracking mode other than NONE gives USE, and
		// NONE leaves the base action unchanged.
		if (ticket.isFullWithActiveBackup()) {
			disk.setTargetBase(null);
			disk.setBaseId(UUID.randomUUID().toString());

			if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
				disk.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
			}
		} else {
			if ((null != disk.getTargetBase()) && !disk.getTargetBase().isEmpty()) {
				disk.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.REBUILD);
			} else if (JobConstants.DIFF_TRACKING_MODE.NONE != ticket.changesTrackingMode(state)) {
				disk.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
			}
		}

		state.addCurrentDisk(disk);

		// Called only after the disk has been added to the state, and it receives the disk's final
		// label.
		PrepareBackupStateAction.prepareBackup(ticket, state, disk.getLabel());

	}

	public void execute( //
			JobTicket ticket, //
			ExecutionState<?> stateConst //
	) throws ActionException {

		// A ticket or state of another type fails the cast with ClassCastException, which is not
		// an ActionException and so escapes both handlers.
		try {
			doExecute((Office365JobTicket) ticket, (Office365BackupState) stateConst);
		} catch (StoppedActionException e) {
			throw e;
		} catch (ActionException e) {
			// Maps each listed transporter failure reason to a notification event on the
			// exception. All of them pass RoleHint.target() except the object-corrupted,
			// recovery-point-missing and disk-corrupted cases. Any other reason is rethrown with
			// no event.
			switch (e.getReason()) {
				case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
				case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
				case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
					e.setEvent(ticket.getEvent().create( //
							NotificationService.ID.error52, e, RoleHint.target() //
					));
					break;

				case TRANSPORTER_CONNECTION:
					e.setEvent(ticket.getEvent().create( //
							NotificationService.ID.error13, e, RoleHint.target() //
					));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
					e.setEvent(ticket.getEvent().create( //
							NotificationService.ID.error99, e, RoleHint.target() //
					));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
					e.setEvent(ticket.getEvent().create( //
							NotificationService.ID.error100, e, RoleHint.target() //
					));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
				case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
					e.setEvent(ticket.getEvent().create( //
							NotificationService.ID.error5, e, RoleHint.target() //
					));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_PERM:
				case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
					e.setEvent(ticket.getEvent().create( //
							NotificationService.ID.error6, e, RoleHint.target() //
					));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
					e.setEvent(ticket.getEvent().create( //
							NotificationService.ID.error85, e, RoleHint.target() //
					));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
					e.setEvent(ticket.getEvent().create( //
							NotificationService.ID.error8, e, RoleHint.target() //
					));
					break;

				case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
					e.setEvent(ticket.getEvent().create( //
							NotificationService.ID.error98, e, RoleHint.target() //
					));
					break;

				case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
					e.setEvent(ticket.getEvent().create( //
							NotificationService.ID.error72, e //
					));
					break;

				case TRANSPORTER_BACKUP_OBJECT_MISSING:
					e.setEvent(ticket.getEvent().create( //
							NotificationService.ID.error4, e, RoleHint.target() //
					));
					break;

				case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
				case TRANSPORTER_BACKUP_DISK_CORRUPTED:
					e.setEvent(ticket.getEvent().create( //
							NotificationService.ID.error71, e //
					));
					break;

				case TRANSPORTER_RESOURCES_ERROR:
				case TRANSPORTER_PROTOCOL_ERROR:
				case TRANSPORTER_INTERNAL_ERROR:
					e.setEvent(ticket.getEvent().create( //
							NotificationService.ID.error16, e, RoleHint.target() //
					));
					break;

				default:
					break;
			}

			throw e;
		}
	}

}
