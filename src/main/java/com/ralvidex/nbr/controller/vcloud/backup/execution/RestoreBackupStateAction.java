/*
 * Rebuilds a backup job's state from a recovery point in the target repository, then prepares the
 * source snapshot's disks and related files for a new backup run. execute calls doExecute.
 * doExecute first picks the rollback point if none is set. restoreTargetState then asks the target
 * transporter for that point's disks, block size, config and files. The returned disks are matched
 * by label against the source snapshot and filtered by the VM's disk mapping before the
 * prepare-backup helpers run. Failures get a notification event chosen by their reason and are
 * then rethrown. commit flushes the state's files and updates related files, while cleanup only
 * flushes.
 */
package com.ralvidex.nbr.controller.vcloud.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmBackupJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.execution.PrepareCopyStateAction;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.state.FileToken;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.vmware.backup.state.BackupState;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.ralvidex.nbr.controller.vcloud.job.VcloudJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vcloud.utils.Snapshot;
import com.ralvidex.nbr.controller.vcloud.utils.VcloudService;
import com.ralvidex.nbr.controller.vcloud.utils.Vm;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

public class RestoreBackupStateAction extends ActionBase {

    /**
     * Reads the rollback point's metadata from the target transporter, retrying the connect up to
     * 3 times with the 60000 and 300000 ms intervals and a 300 idle timeout. It records the config
     * hash, block size and file hashes in the state. It returns one new DiskState per remote disk,
     * keyed by label and holding the remote uuid and target base.
     */
    protected static HashMap<String, DiskState> restoreTargetState(VcloudJobTicket ticket, BackupState state) throws ActionException {
    	PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state, ticket.getTargetTransporter(), ticket.getTargetRepository(), ticket.getTargetBackup(),
    		state.getRollbackPoint());
        BackupSessionHandler handler = new BackupSessionHandler(request.getId());
        new RemoteConnection(ticket.getUuid(), handler).setConnectRetries(3).setConnectRetryInterval(60000L, 300000L).setIdleTimeout(300)
        	.send(ticket.getTargetTransporter(), request, ticket.getStopToken());
        // A recovery point of a different backup type cannot serve as the base, so the run fails
        // with INVALID_ARGUMENT.
        if (handler.getType() != state.getBackupType()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "Mapping to non-matching backup type");
        }
        // Without a config in the reply, the state's existing config hash is left unchanged.
        if (null != handler.getConfig()) {
    		state.setConfigHash(HashUtils.hash(handler.getConfig()));
        }
        state.setPreviousBlockSize(handler.getBlockSize());
        HashMap<String, DiskState> labeledTargets = new HashMap<String, DiskState>();
        for (String id : handler.getDisksMap().keySet()) {
            BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);
            DiskState target = state.newDisk();
            target.setUuid(id).setLabel(hint.getLabel()).setTargetBase(hint.getDisk());
            // If two remote disks share a label, the later one replaces the earlier in the
            // returned map.
            labeledTargets.put(hint.getLabel(), target);
        }
        for (BackupSessionHandler.FileHint file : handler.getFiles().values()) {
        	if (null != file.getContent()) {
        		// Only the hash of the file content is kept in the state. The content is set to
        		// null right after hashing.
        		state.addFileToken(file.getKey(), file.getLabel(), file.getId()).setHashLast(HashUtils.hash(file.getContent()));
        		file.setContent(null);
        	} else {
                // A file without content gets no file token, so it is missing from the file
                // tickets built in doExecute.
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
                	"Missing content for backup related file " + file.getKey());
        	}
        }
        return labeledTargets;
    }

	private void doExecute(VcloudJobTicket ticket, BackupState state) throws ActionException {
        VmBackupJob backup = ticket.getBackupJob();
		// The rollback point is picked only when unset, so a repeated run keeps the point chosen
		// earlier.
		if (null == state.getRollbackPoint()) {
			state.setRollbackPoint(BackupProtocolUtils.latestTargetRecoverypoint(ticket, state));
		}
		// Current disks are rebuilt from scratch below, so entries from a previous run must not
		// remain.
		state.getCurrentDisksState().clear();
		HashMap<String, DiskState> labeledDisks = restoreTargetState(ticket, state);
		VcloudService service = ticket.getVcloudSource();
		HashMap<String, String> disksMap = new HashMap<String, String>();
		HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<String, Vm.DiskTicket>();
		HashMap<String, Vm.FileTicket> fileTickets = new HashMap<String, Vm.FileTicket>();
		// Each file token becomes a file ticket carrying the last known hash and label, keyed by
		// the same file key.
		for (FileToken file : state.getFileTokens().values()) {
			fileTickets.put(file.getKey(), new Vm.FileTicket(file.getKey()).setHash(file.getHashLast()).setLabel(file.getLabel()));
		}
		Vm.OperationTicket backupTicket = new Vm.OperationTicket()
			.setVm(Vm.newObject(backup.getSourceVm().getIdentifier(), service))
			.setDisksMap(disksMap)
			.setDisksTickets(disksTickets)
			.setFiles(fileTickets);
		// The snapshot's disks are resolved against the labels read from the target. Disks left
		// without a source base are skipped in the loop below.
		VirtualMachineSnapshot snapshot = Snapshot.newObject(state.getSourceSnapshotMor(), service);
		Vm.resolveLabeledDisks(snapshot, labeledDisks);
		HashSet<String> datastores = new HashSet<String>();
		JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
		for (DiskState disk : labeledDisks.values()) {
			if (null != disk.getSourceBase()) {
				// The mapping is keyed by the device key as a string, e.g. 2000 becomes "2000". A
				// disk is backed up only when its key is present and mapped to true. A missing key
				// or false excludes it.
				if (backup.getVmMappingInfo().getVdiskMapping().containsKey(Integer.toString(disk.getDeviceKey())) &&
						(backup.getVmMappingInfo().getVdiskMapping().get(Integer.toString(disk.getDeviceKey())))) {
					// Each included disk gets a fresh random UUID as its new target name, so names
					// never repeat across runs.
					disk.setTargetCurrent(UUID.randomUUID().toString());
					// The differential-base handling runs with the tracking mode read once before
					// the loop, and before the disk is added to the current disks.
					DifferentialBaseHelper.handleBaseActionForMappingRunDiskForBackup(ticket, state, disk, dtMode);
					state.addCurrentDisk(disk);
					// Both maps are keyed by the source base file name. disksMap maps that name to
					// itself.
					disksMap.put(disk.getSourceBase(), disk.getSourceBase());
					disksTickets.put(disk.getSourceBase(), new Vm.DiskTicket().setUuid(disk.getUuid())
							.setBaseFileName(disk.getSourceBase())
							.setTargetBaseFileName(disk.getTargetBase()));
					// datastore name between the leading '[' and the closing ']'
					datastores.add(disk.getSourceCurrent().substring(1, disk.getSourceCurrent().indexOf(']')));
				}
			}
		}
    	// Transfer modes are checked against the datastores of the included disks before any
    	// related files or backup preparation take place. With no included disks, the set is
    	// empty.
    	PrepareBackupStateAction.validateTransferModes(ticket, state, datastores);
		PrepareBackupStateAction.prepareRelatedFiles(snapshot, ticket, state, backupTicket);
		PrepareBackupStateAction.prepareBackup(snapshot, ticket, state, backupTicket);
	}

	@Override
	public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		// Casts assume the caller passes a vCloud ticket and a backup state. A wrong type fails
		// with ClassCastException before any work starts.
		try {
			doExecute((VcloudJobTicket) ticket, (BackupState) state);
		} catch (VcloudActionException ex) {
			// Only timeout, connection and management-restricted reasons get an event here. All
			// other reasons are rethrown without one.
			switch (ex.getVcloudReason()) {
				case TIMEOUT:
				case CONNECTION:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.source()));
					break;
				case RESTRICTED_TO_MANAGEMENT:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex, RoleHint.source()));
					break;
				default:
					break;
			}
			// The exception is always rethrown. The switch only attaches a notification event.
			throw ex;
		} catch (ActionException ex) {
			switch (ex.getReason()) {
				case INVALID_ADDRESS:
				case TRANSPORTER_CONNECTION_REFUSED:
				case TRANSPORTER_CONNECTION_TIMEDOUT:
				case TRANSPORTER_CONNECTION:
					// The same connection failures are reported with a different notification when
					// the ticket uses a direct-connect transporter.
					if (ticket.hasDirectConnectTransporter()) {
						ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.target()));
					} else {
						ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.target()));
					}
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
				case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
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
					// Here the event is created with an empty hint array, so unlike most cases it
					// carries no target role hint.
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex, new Hint[0]));
					break;
				case TRANSPORTER_BACKUP_OBJECT_MISSING:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.target()));
					break;
				case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
				case TRANSPORTER_BACKUP_DISK_CORRUPTED:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex, new Hint[0]));
					break;
				case TRANSPORTER_INTERNAL_ERROR:
				case TRANSPORTER_RESOURCES_ERROR:
				case TRANSPORTER_PROTOCOL_ERROR:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.target()));
					break;
				case TRANSPORTER_BACKUP_REPOSITORY_IO:
				case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex, new Hint[0]));
					break;
				case INVALID_ARGUMENT:
					// INVALID_ARGUMENT also covers the backup type mismatch from
					// restoreTargetState. In SAN transport mode the hint picks the text: "vsan"
					// and "vvol" name their datastores, and any other hint, null included, is
					// reported as an encrypted VM.
					if (JobConstants.TRANSPORT_MODE.SAN == ((VcloudJobTicket) ticket).getTransporterMode()) {
						if ("vsan".equals(ex.getHint())) {
							ex.setEvent(ticket.getEvent().create(NotificationService.ID.error80, ex, RoleHint.source(), StringHint.of("vSAN datastore(s)")));
						} else if ("vvol".equals(ex.getHint())) {
							ex.setEvent(ticket.getEvent().create(NotificationService.ID.error80, ex, RoleHint.source(), StringHint.of("VVol datastore(s)")));
						} else {
							ex.setEvent(ticket.getEvent().create(NotificationService.ID.error80, ex, RoleHint.source(), StringHint.of("Encrypted VM")));
						}
					} else {
						// Outside SAN mode, only the exact hint "encrypted" selects the
						// encrypted-VM reason. Every other hint reports missing datastore access.
						if ("encrypted".equals(ex.getHint())) {
							ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex,
								RoleHint.source(), LocalizedStringHint.of("notification.reason.vmware.transporter.mode.encrypted.vm.cannot.be.processed.with.hot.add.mode.if.the.va.is.not.encrypted")));
						} else {
							ex.setEvent(ticket.getEvent().create(NotificationService.ID.error87, ex,
								RoleHint.source(), LocalizedStringHint.of("notification.reason.vmware.transporter.mode.transporter.vm.does.not.have.access.to.source.vm.datastore")));
						}
					}
					break;
				default:
					break;
			}
			throw ex;
		}
	}

	@Override
	public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		// Files are flushed before related files are updated.
		PrepareCopyStateAction.flushFiles(ticket, (BackupState) state);
		PrepareCopyStateAction.updateRelatedFiles(ticket, (BackupState) state);
	}

	@Override
	public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		// Cleanup flushes files but does not update related files as commit does.
		PrepareCopyStateAction.flushFiles((VcloudJobTicket) ticket, (BackupState) state);
	}

}
