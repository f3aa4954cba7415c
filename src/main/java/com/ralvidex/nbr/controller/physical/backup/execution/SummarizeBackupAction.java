/*
 * Summarizes a physical-machine backup run from the collected host info, preparing the state for
 * the steps that follow. It stores a new host config file when the config hash differs or a full
 * backup is requested, then fills a config hint with CPU, memory, name, BIOS id, OS type and
 * optional metadata. It rebuilds the current disk list from the union of this run's disks and the
 * previous run's disk state, and records each NIC. execute only casts the ticket and state to
 * their physical types and hands them to doExecute.
 */
package com.ralvidex.nbr.controller.physical.backup.execution;

import com.company.product.api.plugin.features.job.JobConstants.DIFF_TRACKING_MODE;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.backup.state.BackupState;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.DiskState;
import com.ralvidex.nbr.controller.physical.utils.Pm;
import com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SummarizeBackupAction extends ActionBase {
	/**
	 * A disk is skipped when the job's disk mapping lacks its id or maps it to false; with mapping
	 * {a:true, b:false}, disk b and an unlisted disk c are skipped. Any job that is not a
	 * PhysicalBackupJob fails with INTERNAL_ERROR.
	 */
	private boolean skipSourceDisk(StatefulJob job, String disk) throws ActionException {
		if (job instanceof PhysicalBackupJob) {
			return !((PhysicalBackupJob)job).getDiskMapping().containsKey(disk)
					|| !((PhysicalBackupJob)job).getDiskMapping().get(disk);
		} else {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}

	private void doExecute(PhysicalJobTicket ticket, BackupState state) throws ActionException {
		CollectHostInfoResponse hostInfo = ticket.getHostInfo();

		ByteString hostConfig = Pm.createHostConfig(hostInfo);
		boolean needConfig = false;
		byte[] hash = HashUtils.hash(hostConfig);
		// A null hash counts as a change, so the config file is rewritten in that case.
		if (null != hash) {
			if (!HashUtils.test(hash, state.getConfigHash())
					|| ticket.isFullBackup()) {
				// hashes do not match and we need a new config
				needConfig = true;
			}
		} else {
			needConfig = true;
		}
		if (needConfig) {
			// current config is outdated, upload new one
			state.setConfigHash(null);
			state.setConfig(UUID.randomUUID().toString());
			FileUtils.store(state.getConfig(), hostConfig);
		}

		BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
		// Memory size is narrowed to int through intValue before it goes into the hint.
		hint.setCpus(hostInfo.getCoreCount())
				.setMemory(hostInfo.getMemorySize().intValue())
				.setName(ticket.getBackupJob().getSourcePm().getName())
				.setBiosUuid(hostInfo.getBiosId())
				.setVersion(hostInfo.getOsType().name());

		// Only the current list is rebuilt; the previous run's disk state stays intact and is read
		// as prev below.
		state.getCurrentDisksState().clear();
		HashMap<String, CollectHostInfoResponse.Disk> currentDiskMap = new HashMap<>();
		for (CollectHostInfoResponse.Disk disk : hostInfo.getDisks()) {
			currentDiskMap.put(disk.getId(), disk);
		}
		// Previous {d1,d2} and current {d2,d3} give {d1,d2,d3}: d2 and d3 get active entries, and
		// d1 gets a discard entry.
		Set<String> allDisks = new HashSet<>(state.getDisksState().keySet());
		allDisks.addAll(currentDiskMap.keySet());

		final DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
		for (String disk : allDisks) {
			DiskState prev = null;
			if (state.getDisksState().containsKey(disk)) {
				prev = state.getDisksState().get(disk);
			}
			if (currentDiskMap.containsKey(disk)) {
				CollectHostInfoResponse.Disk currentDisk = currentDiskMap.get(disk);
				// Only shrinking counts as a change: previous capacity 100 against current size 80
				// is true, while growth from 80 to 100 is false.
				final boolean diskWasChanged = null != prev && prev.getCapacity() > currentDisk.getSize();
				// backing up this disk
				DiskState active = state.newDisk();
				active
						.setUuid(disk)
						.setLabel(currentDisk.getName())
						.setSourceBase(currentDisk.getName())
						.setSourceCurrent(currentDisk.getName())
						.setCapacity(currentDisk.getSize())
						.setControllerType(currentDisk.getControllerType().name())
						.setShouldSkip(skipSourceDisk(ticket.getBackupJob(), disk))
						.setTargetBase(null != prev ? prev.getTargetBase() : null);

				// A shrunk disk drops its inherited target base unless this is a full-with-active
				// run or a full active backup is forced. In those two cases it falls through to
				// the normal previous-disk handling.
				if (diskWasChanged && !ticket.isFullWithActiveBackup() && !ticket.forceFullActiveBackup(state)) {
					// the disk shrank since the previous run, resetting target base
					active.setTargetBase(null);
					// Modes other than NONE and HYPERVISOR keep the base action USE, so a new
					// changelog is collected.
					if (DIFF_TRACKING_MODE.NONE != dtMode && DIFF_TRACKING_MODE.HYPERVISOR != dtMode) {
						//for other modes we just drop the changelog and continue collecting new one
						active.setBaseAction(DiffBaseAction.USE);
					}
				} else {
					if (null != prev) {
						// A disk known from the previous run that did not shrink, or shrank during
						// a full active backup, has its base action decided by the shared helper
						// from the mode and prev.
						DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForBackup(ticket, state, active, dtMode, prev);
					} else {
						// new disk in PM was added and creating initial full
						if (DIFF_TRACKING_MODE.NONE != dtMode && DIFF_TRACKING_MODE.HYPERVISOR != dtMode) {
							//for other modes we just collect new changelog
							active.setBaseAction(DiffBaseAction.USE);
						}
					}
				}
				state.addCurrentDisk(active);
			} else {
				// Ids found only in the previous state are removed disks; ids with no previous
				// state are never reached here, because each id comes from one of the two maps.
				if (null != prev) {
					PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
							"Disk \"{0}\" is removed from PM", disk);
					DiskState active = state.newDisk();
					active.setUuid(disk)
							.setShouldSkip(true)
							.setBaseId(prev.getBaseId())
							.setBaseAction(DiffBaseAction.DISCARD);

					//Don't do any steps. We need state.addCurrentDisk(active) just to discard base disk
					state.addCurrentDisk(active);
				}
			}
		}

		// Each NIC is recorded by name and MAC address.
		for (CollectHostInfoResponse.Nic nic : hostInfo.getNics()) {
			state.addNicState(new NicState(nic.getName()).setMac(nic.getMac()));
		}

		if (null != ticket.getSourceVmMetadata()) {
			hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
		}

		state.setBackupHint(hint.build());
	}

	@Override
	public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		try {
			// Wrong ticket or state types surface as ClassCastException. The catch rethrows
			// StoppedActionException unchanged, so it does not alter how that exception
			// propagates.
			doExecute((PhysicalJobTicket) ticket, (BackupState) state);
		} catch (StoppedActionException ex) {
			throw ex;
		}
	}
}
