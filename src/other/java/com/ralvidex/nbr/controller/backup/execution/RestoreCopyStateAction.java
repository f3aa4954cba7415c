/*
 * Builds the execution state for a copy run from two backup descriptions read over remote
 * connections. It first reads the target at the rollback point, taking its block size, config
 * hash, earlier disks or folders and related file hashes. It then reads the source savepoint,
 * whose config, disks, NICs, related files and metadata go into the state. A source disk reuses
 * the target's earlier DiskState when their labels match. A third read, of the source at the
 * rollback point, decides for each disk whether it has a source base or its differential base must
 * be rebuilt.
 */
package com.ralvidex.nbr.controller.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class RestoreCopyStateAction extends ActionBase {
	
	/**
	 * Reads the target backup at state's rollback point and returns its disks or folders keyed by
	 * label. As side effects it sets the config hash, the previous block size and a file token for
	 * each related file. The caller must pass a BackupState and set the rollback point first, as
	 * doExecute does.
	 */
	protected static HashMap<String, DiskState> restoreTargetState(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		final BackupState backupState = (BackupState)state;
		
		final PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
				ticket, state, ticket.getTargetTransporter(), ticket.getTargetBackupDataStorage(),
				ticket.getTargetBackup(), state.getRollbackPoint());
		final BackupSessionHandler handler = new BackupSessionHandler(request.getId());
		new RemoteConnection(ticket.getUuid(), handler)
				.setConnectRetries(3).setConnectRetryInterval(60000L, 300000L)
				.setIdleTimeout(300)
				.send(ticket.getTargetTransporter(), request, ticket.getStopToken());
		// A target whose stored backup type differs from the state's type is rejected with
		// INVALID_ARGUMENT before anything is written into state.
		if (handler.getType() != backupState.getBackupType())
			throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT,
					"Mapping to non-matching backup type");
		// When the target returns no config, the config hash keeps whatever value state already
		// held.
		if (null != handler.getConfig())
			backupState.setConfigHash(HashUtils.hash(handler.getConfig()));
		state.setPreviousBlockSize(handler.getBlockSize());
		
		// collect previous target disk info
		final HashMap<String, DiskState> labeledTargets = new HashMap<String, DiskState>();
		// Folder entries use the label as their uuid, while disk entries keep the protocol id.
		// Both are keyed by label, so when two entries share a label only the last one survives.
		if (ticket.isFolderBased()) {
			for (String id: handler.getFolders().keySet()) {
				final BackupSessionHandler.FolderHint hint = handler.getFolders().get(id);
				labeledTargets.put(hint.getLabel(),
						state.newDisk()
						.setUuid(hint.getLabel())
						.setCapacity(hint.getCapacity())
						.setCount(hint.getCount())
						.setLabel(hint.getLabel())
						.setTargetBase(hint.getFolder()));
			}
		} else {
			for (String id: handler.getDisksMap().keySet()) {
				final BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);
				labeledTargets.put(hint.getLabel(),
						state.newDisk()
						.setUuid(id)
						.setLabel(hint.getLabel())
						.setTargetBase(hint.getDisk()));
			}
		}
		
		// collecting related files generated for previous backup
		for (final BackupSessionHandler.FileHint file: handler.getFiles().values()) {
			// A file that arrives without content gets no token and no hash. The run only warns
			// and goes on.
			if (null == file.getContent()) {
				PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
						"Missing content for backup related file " + file.getKey());
				continue;
			}
			backupState.addFileToken(file.getKey(), file.getLabel(), file.getId())
					.setHashLast(HashUtils.hash(file.getContent()));
			file.setContent(null); // remove data from memory
		}
		return labeledTargets;
	}
	
	/**
	 * The order matters: the rollback point must be set before restoreTargetState and the
	 * previous-source read use it, and the current disks must be cleared before the loops below
	 * refill them.
	 */
	private void doExecute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		final BackupState backupState = (BackupState)state;
		
		// define base rollback point
		if (null == state.getRollbackPoint())
			if (ticket.getTargetPreviousSavepoint() != null)
				state.setRollbackPoint(ticket.getTargetPreviousSavepoint());
			else
				state.setRollbackPoint(BackupProtocolUtils.latestTargetRecoverypoint(ticket, state));
		// Clearing here keeps current-disk entries from an earlier execution out of this run.
		state.getCurrentDisksState().clear();
		
		// get state (config, disks) from target base savepoint(previous)
		final HashMap<String, DiskState> labeledTargets = restoreTargetState(ticket, state);
		
		// reading backup information
		final PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
				ticket, state, ticket.getSourceTransporter(), ticket.getSourceBackupDataStorage(),
				ticket.getSourceBackup(), ticket.getSourceSavepoint());
		final BackupSessionHandler handler = new BackupSessionHandler(request.getId());
		new RemoteConnection(ticket.getUuid(), handler)
				.setConnectRetries(3).setConnectRetryInterval(60000L, 300000L)
				.setIdleTimeout(300)
				.send(ticket.getSourceTransporter(), request, ticket.getStopToken());
		// A source backup without a config name is treated as a corrupted backup object.
		if (null == handler.getConfigName())
			throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
		// Folder-based runs keep the block size taken from the target. Disk-based runs overwrite
		// it with the source block size.
		if (!ticket.isFolderBased())
			state.setPreviousBlockSize(handler.getBlockSize());

		// copying configuration files
		backupState.setConfig(UUID.randomUUID().toString());
		// The config always gets a fresh random name. Its content comes either inline from the
		// response or from a downloaded file that is renamed. Either way its hash replaces the one
		// set from the target.
		if (null != handler.getConfig() && !handler.getConfig().isEmpty()) {
			FileUtils.store(backupState.getConfig(), handler.getConfig());
			backupState.setConfigHash(HashUtils.hash(handler.getConfig()));
		} else {
			PrepareCopyStateAction.downloadFile(ticket, state, handler.getConfigName());
			// A failed download shows up only as the missing file, and is reported as a corrupted
			// object.
			if (false == FileUtils.exists(handler.getConfigName()))
				throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
			FileUtils.rename(handler.getConfigName(), backupState.getConfig());
			ByteString config = FileUtils.read(backupState.getConfig());
			backupState.setConfigHash(HashUtils.hash(config));
		}

		// try to read previous state for Source Backup
		BackupSessionHandler previousSourceSpHandler = null;;
		// This reads the source at the target's rollback point. It is used only to tell, disk by
		// disk, whether the source had a matching base.
		final PrimaryProtocol.Request.Builder requestPreviousSourceSp = BackupProtocolUtils.readBackupRequest(
	            ticket, state, ticket.getSourceTransporter(), ticket.getSourceBackupDataStorage(),
	            ticket.getSourceBackup(), state.getRollbackPoint());
	    try {
    	    previousSourceSpHandler = new BackupSessionHandler(requestPreviousSourceSp.getId());
    	    new RemoteConnection(ticket.getUuid(), previousSourceSpHandler)
    					.setConnectRetries(3).setConnectRetryInterval(60000L, 300000L)
    					.setIdleTimeout(300)
    					.send(ticket.getSourceTransporter(), requestPreviousSourceSp, ticket.getStopToken());
    	    // A response without a config name counts as no savepoint. Discarding the handler
    	    // makes every disk fall into the REBUILD branch below.
    	    if (null == previousSourceSpHandler.getConfigName())
    	    	previousSourceSpHandler = null;
	    } catch(Throwable e) {
	            // partial data is not usable, force a base rebuild
	            previousSourceSpHandler = null;
	    }

		// collecting disks info
		if (ticket.isFolderBased()) {
			for (String id: handler.getFolders().keySet()) {
				final BackupSessionHandler.FolderHint hint = handler.getFolders().get(id);
				// The previous hint is looked up by protocol id, whereas the target DiskState is
				// looked up by label.
				final BackupSessionHandler.FolderHint previousHint = (previousSourceSpHandler != null) ? previousSourceSpHandler.getFolders().get(id) : null;
				DiskState target = labeledTargets.get(hint.getLabel());
				if (null == target)
					target = state.newDisk().setUuid(hint.getLabel()).setLabel(hint.getLabel());
				target.setSourceCurrent(hint.getFolder())
						.setCapacity(hint.getCapacity())
						.setCount(hint.getCount());
				// A new random target name, and the base action chosen by the helper, are set only
				// when the source folder is non-empty.
				if (null != hint.getFolder() && !hint.getFolder().isEmpty()) {
					target.setTargetCurrent(UUID.randomUUID().toString());
					DifferentialBaseHelper.handleBaseActionForMappingRunDiskForBackup(ticket, state, target, ticket.changesTrackingMode(state));
				}

				// Without a previous source hint, REBUILD is set after the helper runs, so it
				// overrides the helper's choice.
				if (previousHint != null) {
					target.setSourceBase(previousHint.getFolder());
				} else { // first copy run deployment force rebuild base
					target.setBaseAction(DiskState.DiffBaseAction.REBUILD);
				}

				state.setCurrentDisk(target.getUuid(), target);
			}
		} else {
			for (String id: handler.getDisksMap().keySet()) {
				final BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);
				final BackupSessionHandler.DiskHint previousHint = (previousSourceSpHandler != null) ? previousSourceSpHandler.getDisksMap().get(id) : null;
				DiskState target = labeledTargets.get(hint.getLabel());
				if (null == target)
					target = state.newDisk().setUuid(id).setLabel(hint.getLabel());
				// The uuid is overwritten with the source id even when the DiskState came from the
				// target by label. The current disk is therefore keyed by the source id.
				target.setUuid(id)
						.setSourceCurrent(hint.getDisk())
						.setCapacity(hint.getCapacity());
				if (null != hint.getDisk() && !hint.getDisk().isEmpty()) {
					target.setTargetCurrent(UUID.randomUUID().toString());
					DifferentialBaseHelper.handleBaseActionForMappingRunDiskForBackup(ticket, state, target, ticket.changesTrackingMode(state));
				}

				if (previousHint != null) {
					target.setSourceBase(previousHint.getDisk());
				} else { // first copy run deployment force rebuild base
					target.setBaseAction(DiskState.DiffBaseAction.REBUILD);
				}

				state.setCurrentDisk(target.getUuid(), target);
			}
		}
		
		// clean up differential bases of disks that have a base action
		final List<String> baseIds = state.getDisksState().values().stream()
				.filter(disk -> (DiskState.DiffBaseAction.NONE != disk.getBaseAction() && null != disk.getBaseId()))
				.map(DiskState::getBaseId)
				.collect(Collectors.toList());
		// The base ids come from getDisksState, filtered to disks whose base action is not NONE
		// and whose base id is set. They are cleaned up on the source transporter before NICs and
		// files are collected.
		DifferentialBaseHelper.Cleanup(baseIds, ticket, state, ticket.getSourceTransporter());
		
		// collecting nics info
		for (BackupSessionHandler.NicHint nic: handler.getNicsMap().values())
			backupState.addNicState(new NicState(nic.getLabel()).setMac(nic.getMac())
					.setPrivateIp(nic.getPrivateIp()).setPublicIp(nic.getPublicIp()));
		
		// collecting backup related files, metadata
		PrepareCopyStateAction.prepareRelatedFiles(handler.getFiles(), ticket, state);
		// The backup type and the recovery point are set only after every earlier step has
		// succeeded. The recovery point becomes the source savepoint.
		PrepareCopyStateAction.prepareSourceMetadata(backupState, ticket, handler);
		
		// collecting info
		backupState.setBackupType(handler.getType());
		state.setRecoveryPoint(ticket.getSourceSavepoint()); 
	}
	
	/**
	 * Attaches a notification event to known failure reasons and always rethrows the same
	 * exception. Reasons not listed keep no event.
	 */
	@Override
	public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		try {
			doExecute(ticket, state);
		} catch (ActionException ex) {
			// Connection and repository failures carry a target role hint. The corrupted-object,
			// missing-recovery-point and corrupted-disk events are created without one.
			switch (ex.getReason()) {
			case INVALID_ADDRESS:
			case TRANSPORTER_CONNECTION_REFUSED:
			case TRANSPORTER_CONNECTION_TIMEDOUT:
			case TRANSPORTER_CONNECTION:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error12, ex, RoleHint.target()));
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
			case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
				break;
			case TRANSPORTER_BACKUP_OBJECT_MISSING:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
				break;
			case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
			case TRANSPORTER_BACKUP_DISK_CORRUPTED:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
				break;
			case TRANSPORTER_INTERNAL_ERROR:
			case TRANSPORTER_RESOURCES_ERROR:
			case TRANSPORTER_PROTOCOL_ERROR:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.target()));
				break;
			default:
				break;
			}
			throw ex;
		}
	}
	
	/**
	 * Commit and cleanup both flush through PrepareCopyStateAction, so prepared files are written
	 * out whether or not the run went on to succeed.
	 */
	@Override
	public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		PrepareCopyStateAction.flushFiles(ticket, (BackupState)state);
	}
	
	@Override
	public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		PrepareCopyStateAction.flushFiles(ticket, (BackupState)state);
	}

}
