/*
 * Gathers what a Proxmox VM backup run needs before data transfer. doExecute reads the source VM
 * config and firewall config through the ticket's ProxmoxService, checks the VM UUID and rebuilds
 * the current disk list in BackupState, then prepareBackup records the config file, a hardware
 * hint and NIC states. execute casts the ticket and state to the Proxmox types before running
 * doExecute. commit and cleanup both delete the stored config file named in state, if there is
 * one. Failures from Proxmox calls are turned into ActionExceptions through
 * translateProxmoxException.
 */
package com.ralvidex.nbr.controller.proxmox.backup.execution;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJob;
import com.company.product.libs.proxmox.model.FirewallConfig;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.NicState;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.backup.state.BackupState;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.utils.StringUtils;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.FileUtils;
import com.ralvidex.nbr.controller.utils.HashUtils;

import java.util.HashMap;
import java.util.UUID;

public class PrepareBackupStateAction extends ActionBase implements IAction {
	
	/**
	 * Runs Vm.backup to fill backupTicket from the VM and firewall config, then decides whether
	 * the VM config must be stored again and builds the hint saved in state; a translated Proxmox
	 * error stops it before any state change.
	 */
	protected static void prepareBackup(Vm.OperationTicket backupTicket, ProxmoxJobTicket ticket, BackupState state, GetVirtualMachineConfigResponse vmConfig, FirewallConfig firewallConfig) throws ActionException {
		try {
			Vm.backup(vmConfig, firewallConfig, backupTicket);
		}
		catch (ProxmoxActionException e) {
			throw ProxmoxActionException.translateProxmoxException(e);
		}
		
		// The config is stored anew when its hash cannot be computed, when it differs from the
		// hash kept in state, or when a full backup is requested; otherwise the file from the
		// previous run stays referenced.
		boolean needConfig = false;
		byte[] hash = HashUtils.hash(backupTicket.getVmConfig());
		if (null != hash) {
			if (!HashUtils.test(hash, state.getConfigHash()) || ticket.isFullBackup()) {
				needConfig = true;
			}
		}
		else {
			needConfig = true;
		}
		
		if (needConfig) {
			// The stored hash is cleared and a new random file name is chosen, so the config goes
			// to a fresh file instead of overwriting the old one.
			state.setConfigHash(null);
			state.setConfig(UUID.randomUUID().toString());
			FileUtils.store(state.getConfig(), backupTicket.getVmConfig());
		}

		BackupProtocol.ConfigHint.Builder hint = BackupProtocol.ConfigHint.newBuilder();
		// CPU count is cores times sockets, for example 2 cores on 2 sockets gives 4.
		hint.setCpus(vmConfig.getVmConfig().getCores() * vmConfig.getVmConfig().getSockets())
			.setMemory(vmConfig.getVmConfig().getMemory().intValue())
			.setBiosUuid(vmConfig.getVmConfig().getUuid())
			.setName(vmConfig.getVmConfig().getName());

		// A NIC state is appended for each NIC ticket, carrying its label and MAC; when there are
		// no tickets, no NIC state is added.
		if (backupTicket.getNicsTickets() != null) {
			for (Vm.NicTicket nic : backupTicket.getNicsTickets()) {
				state.addNicState(new NicState(nic.getLabel()).setMac(nic.getMac()));
			}
		}
		
		if (null != ticket.getSourceVmMetadata()) {
			hint.setMetadata(ByteString.copyFrom(ticket.getSourceVmMetadata()));
		}
		
		state.setBackupHint(hint.build());
    }

	/**
	 * Builds disk tickets from the previous run's disk states and maps the enabled virtual disks.
	 * It then loads the VM and firewall config and turns each resolved disk into a current
	 * DiskState before calling prepareBackup.
	 */
	private void doExecute(ProxmoxJobTicket ticket, BackupState state) throws ActionException {
		VmBackupJob backup = ticket.getBackupJob();

		// The current disks are rebuilt from scratch on each run, so entries from an earlier run
		// are not mixed with this run's disks.
		state.getCurrentDisksState().clear();

		HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<String, Vm.DiskTicket>();
		// Each previous disk becomes a ticket keyed by its source disk UUID and carries its base
		// file names, so Vm.resolveDisks can match it to the VM's present disks.
		for (DiskState disk : state.getDisksState().values()) {
			disksTickets.put(disk.getSourceDiskUuid(),
					new Vm.DiskTicket()
							.setUuid(disk.getUuid())
							.setBaseFileName(disk.getSourceBase())
							.setBaseFileUuid(disk.getSourceDiskUuid())
							.setTargetBaseFileName(disk.getTargetBase()));
		}
		HashMap<String, String> disksMap = new HashMap<String, String>();

		// Only disks whose mapping value is true are included, and each is mapped onto its own
		// name.
		for (String disk : backup.getVmMappingInfo().getVdiskMapping().keySet()) {
			if (backup.getVmMappingInfo().getVdiskMapping().get(disk)) {
				disksMap.put(disk, disk);
			}
		}
		ProxmoxService service = ticket.getProxmoxSource();
		Vm.OperationTicket backupTicket = new Vm.OperationTicket().setDisksMap(disksMap).setDisksTickets(disksTickets);

		GetVirtualMachineConfigResponse vmConfig;
		String nodeId = ticket.getCurrentBackupJobSourceNodeId();
		try {
			// The VM is looked up by the numeric id taken from the source VM identifier, and the
			// UUID in its config must equal that identifier, or the run fails with
			// VM_UUID_MISMATCH.
			vmConfig = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId, ProxmoxIdentifierUtil.getVmIdAsLong(ticket.getSourceVm().getIdentifier())));
			if (!vmConfig.getVmConfig().getUuid().equals(ticket.getSourceVm().getIdentifier())) {
				PluginInfoService.getService().debug(PluginInfoService.Component.PROXMOX, "VM UUID mismatch: VM UUID=" + ticket.getSourceVm().getIdentifier() + ", Production VM UUID=" + vmConfig.getVmConfig().getUuid(), new Object[0]);
				throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_UUID_MISMATCH);
			}
		} catch (Exception exception) {
			throw ProxmoxActionException.translateProxmoxException(exception);
		}
		FirewallConfig firewallConfig;
		try {
			firewallConfig = service.getFirewallConfig(new VirtualMachineRequest(nodeId, ProxmoxIdentifierUtil.getVmId(ticket.getSourceVm().getIdentifier())));
		}
		catch (Exception e) {
			throw ProxmoxActionException.translateProxmoxException(e);
		}

		try {
			Vm.resolveDisks(backupTicket, vmConfig, service, nodeId);
			// The tracking mode is read once the disks are resolved, and it decides the base
			// action for each new disk below.
			JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);

			for (Vm.DiskTicket disk : backupTicket.getDisksTickets().values()) {
				DiskState active = state.newDisk();
				// A ticket with no latest file name means the disk has gone from the VM. It is
				// kept as a skipped disk whose base is discarded, reusing the previous base id.
				if (null == disk.getLatestFileName()) {
					PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Disk \"{0}\" is removed from VM", new Object[] { disk.getBaseFileName() });
					active.setUuid(disk.getUuid())
						.setShouldSkip(true)
						.setBaseId(state.getDisksState().get(disk.getUuid()).getBaseId())
						.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.DISCARD);
					state.addCurrentDisk(active);
					continue;
				}

				active.setSourceDiskUuid(disk.getBaseFileUuid())
					.setUuid(disk.getUuid())
					.setSourceBase(disk.getBaseFileName())
					.setSourceCurrent(disk.getLatestFileName())
					.setTargetBase(disk.getTargetBaseFileName())
					.setTargetCurrent(UUID.randomUUID().toString())
					.setCapacity(disk.getCapacity())
					.setLabel(disk.getLabel());
				active.setDriveLabel(StringUtils.getDriveLabel(disk.getLabel()));

				active.setShouldMountNbd(disk.shouldMountNbd());
				active.setSupportCbt(disk.isSupportCbt());

				// A disk seen in the previous run keeps its dirty bitmap name, and
				// DifferentialBaseHelper picks its base action.
				if (state.getDisksState().containsKey(disk.getUuid())) {
					DiskState prev = state.getDisksState().get(disk.getUuid());
					active.setPreviousDirtyBitmapName(prev.getPreviousDirtyBitmapName());

					// a suspiciously small reported capacity falls back to the previous run's capacity
					if ((disk.getCapacity() > 0) && (disk.getCapacity() < 4194304L) && (prev.getCapacity() > disk.getCapacity())) {
						PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Use previous disk capacity. Disk capacity was changed from {0} -> {1}",
							new Object[] { Long.valueOf(disk.getCapacity()), Long.valueOf(prev.getCapacity()) });
						disk.setCapacity(prev.getCapacity());
						active.setCapacity(prev.getCapacity());
					}

					DifferentialBaseHelper.handleBaseActionForPreviousRunDiskForBackup(ticket, state, active, dtMode, prev);
				}
				else if ((JobConstants.DIFF_TRACKING_MODE.NONE != dtMode) && (JobConstants.DIFF_TRACKING_MODE.HYPERVISOR != dtMode)) {
					active.setBaseAction(com.ralvidex.nbr.controller.state.DiskState.DiffBaseAction.USE);
				}

				state.addCurrentDisk(active);
			}
		}
		catch (Throwable exception) {
		    throw ProxmoxActionException.translateProxmoxException(exception);
		}
		
		boolean sourceVmIsFrozen = false;
		// The frozen check runs only when state does not already mark the VM as frozen; otherwise
		// false is passed to the ticket.
		if (!state.isVmStateFrozen()) { 
			sourceVmIsFrozen = Vm.isFrozen(vmConfig.getVmConfig());
		}
		backupTicket.setSourceIsFrozenByManually(sourceVmIsFrozen);
		
		prepareBackup(backupTicket, ticket, state, vmConfig, firewallConfig);
	}

	/**
	 * The casts throw ClassCastException if the ticket or the state is not of the Proxmox backup
	 * type.
	 */
	public void execute(JobTicket jobTicket, ExecutionState<?> executionState) throws ActionException {
		doExecute((ProxmoxJobTicket) jobTicket, (BackupState)executionState);
	}

	/**
	 * Only the state is consulted: the config file it names is deleted, and nothing is done when
	 * no file name is set.
	 */
	private void flushFiles(JobTicket ticket, BackupState state) {
		if (null != state.getConfig()) {
			FileUtils.delete(state.getConfig());
		}
	}

	/**
	 * Deletes the stored config file once the action is committed.
	 */
	public void commit(JobTicket jobTicket, ExecutionState<?> executionState) throws ActionException {
		flushFiles(jobTicket, (BackupState)executionState);
	}

	/**
	 * Deletes the same config file as commit, so the file is removed on cleanup as well as on
	 * commit.
	 */
	public void cleanup(JobTicket jobTicket, ExecutionState<?> executionState) throws ActionException {
		flushFiles(jobTicket, (BackupState)executionState);
	}
}
