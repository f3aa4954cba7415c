/*
 * Summarizes a file-level backup run, treating each source folder the way the disk backup treats a
 * disk. It builds the config from the ticket and rewrites it only when the hash differs, because a
 * full backup does not force a new config here. The hint carries only the name, the OS type and
 * optional metadata. The current list is rebuilt from the union of this run's folders and the
 * previous state. The state also gets a recovery point name derived from the ticket timestamp.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.FileLevelBackupState;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.DiskState;
import com.ralvidex.nbr.controller.physical.utils.Pm;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SummarizeFileLevelBackupAction extends ActionBase {

	private void doExecute(PhysicalJobTicket ticket, FileLevelBackupState state) throws ActionException {
		CollectHostInfoResponse hostInfo = ticket.getHostInfo();

		ByteString hostConfig = Pm.createFileLevelConfig(ticket);
		boolean needConfig = false;
		byte[] hash = HashUtils.hash(hostConfig);

		if (null != hash) {
			// A full backup alone does not trigger a new config here; only a hash mismatch or a
			// null hash does.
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
			FileUtils.store(state.getConfig(), hostConfig);
		}

		BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
		hint.setName(ticket.getSourcePm().getName());
		hint.setVersion(hostInfo.getOsType().name());

		state.getCurrentDisksState().clear();
		// Previous entries are keyed by folder path, so a renamed folder appears as one removed
		// entry plus one new entry.
		final Set<String> currentFolders = new HashSet<>(ticket.getFileLevelBackupJob().getSourceFolders());
		final Set<String> allFolders = new HashSet<>(state.getDisksState().keySet());
		allFolders.addAll(currentFolders);

		final DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
		for (String folder : allFolders) {
			DiskState prev = null;
			if (state.getDisksState().containsKey(folder)) {
				prev = state.getDisksState().get(folder);
			}
			if (currentFolders.contains(folder)) {
				DiskState folderState = state.newDisk();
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
				// The inherited target base is applied after the base action is chosen, and only
				// when the run is not full-with-active. On a first run with an inherited target
				// base, REBUILD overrides whatever base action the helper chose.
				if (null != prev && !ticket.isFullWithActiveBackup()) {
					folderState.setTargetBase(prev.getTargetBase());

					if (state.isFirstRun() && null != prev.getTargetBase()) {
						folderState.setBaseAction(DiffBaseAction.REBUILD);
					}
				}
				state.addCurrentDisk(folderState);
			} else {
				// A folder that appears only in the previous state is recorded as skipped, keeping
				// its base id, so its base can be discarded.
				if (null != prev) {
					PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
							"Folder \"{0}\" is removed from File Level", folder);
					DiskState folderState = state.newDisk();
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
		// The recovery point name is derived from the ticket timestamp, after the hint is set.
		state.setRecoveryPoint(StringUtils.recoveryPointName(ticket.getTimestamp()));
	}

	@Override
	public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		try {
			// Mirrors the disk action: the casts fail on other state or ticket types, and
			// StoppedActionException passes through unchanged.
			doExecute((PhysicalJobTicket) ticket, (FileLevelBackupState) state);
		} catch (StoppedActionException ex) {
			throw ex;
		}
	}
}
