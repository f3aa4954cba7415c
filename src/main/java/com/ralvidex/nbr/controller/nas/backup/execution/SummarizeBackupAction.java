package com.ralvidex.nbr.controller.nas.backup.execution;

import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nas.backup.state.BackupState;
import com.ralvidex.nbr.controller.nas.job.NasJobTicket;
import com.ralvidex.nbr.controller.nas.state.FolderState;
import com.ralvidex.nbr.controller.nas.utils.FileShare;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Builds the folder states of this run from the job's source folders: each shared folder stands
 * in for a disk, keyed by its path. Folders that left the job are kept as skipped entries so that
 * their bases are discarded.
 */
public class SummarizeBackupAction extends ActionBase {

	private void doExecute(NasJobTicket ticket, BackupState state) throws ActionException {
		ByteString shareConfig = FileShare.createFileShareConfig(ticket);
		boolean needConfig = false;
		byte[] hash = HashUtils.hash(shareConfig);

		if (null != hash) {
			if (!HashUtils.test(hash, state.getConfigHash())) {
				// Hashes do not match and we need a new config
				needConfig = true;
			}
		} else {
			needConfig = true;
		}
		if (needConfig) {
			// Current config is outdated, upload a new one
			state.setConfigHash(null);
			state.setConfig(UUID.randomUUID().toString());
			FileUtils.store(state.getConfig(), shareConfig);
		}

		BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
		hint.setName(ticket.getFileShareHostInfo().getName());

		// Rebuilt each run so removed folders appear only as discard entries.
		state.getCurrentDisksState().clear();
		final Set<String> currentFolders = new HashSet<>(ticket.getBackupJob().getSourceFolders());
		final Set<String> allFolders = new HashSet<>(state.getDisksState().keySet());
		allFolders.addAll(currentFolders);

		final DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
		for (String folder : allFolders) {
			FolderState prev = null;
			if (state.getDisksState().containsKey(folder)) {
				prev = state.getDisksState().get(folder);
			}
			if (currentFolders.contains(folder)) {
				FolderState folderState = state.newDisk();
				folderState
						.setUuid(folder)
						.setLabel(folder)
						.setSourceBase(folder)
						.setSourceCurrent(folder)
						.setShouldSkip(false);

				if (null != prev) {
					DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForBackup(ticket, state, folderState,
							dtMode, prev);
				} else {
					// a new folder has been added, creating the initial full
					if (DIFF_TRACKING_MODE.NONE != dtMode && DIFF_TRACKING_MODE.HYPERVISOR != dtMode) {
						// for other modes we just collect a new changelog
						folderState.setBaseAction(DiffBaseAction.USE);
					}
				}
				// The previous target base is carried over unless an active full backup is run; a
				// first run that still inherits one rebuilds it instead of reusing it.
				if (null != prev && !ticket.isFullWithActiveBackup()) {
					folderState.setTargetBase(prev.getTargetBase());

					if (state.isFirstRun() && null != prev.getTargetBase()) {
						folderState.setBaseAction(DiffBaseAction.REBUILD);
					}
				}
				state.addCurrentDisk(folderState);
			} else {
				// Folders only in the previous state are kept as skipped entries so their base is
				// discarded.
				if (null != prev) {
					PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
							"Folder \"{0}\" is removed from the file share backup", folder);
					FolderState folderState = state.newDisk();
					folderState.setUuid(folder)
							.setShouldSkip(true)
							.setBaseId(prev.getBaseId())
							.setBaseAction(DiffBaseAction.DISCARD);

					// Don't do any steps. We need folderState to discard the base disk
					state.addCurrentDisk(folderState);
				}
			}
		}

		if (null != ticket.getSourceVmMetadata()) {
			hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
		}

		state.setBackupHint(hint.build());
		state.setRecoveryPoint(StringUtils.recoveryPointName(ticket.getTimestamp()));
	}

	@Override
	public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		try {
			doExecute((NasJobTicket) ticket, (BackupState) state);
		} catch (StoppedActionException ex) {
			throw ex;
		}
	}
}
