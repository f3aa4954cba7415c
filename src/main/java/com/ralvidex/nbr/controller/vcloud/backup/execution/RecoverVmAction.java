/*
 * Restores a backed-up VM to a VDC target. It asks the source transporter for a savepoint over a
 * remote connection and gathers the disk and file hints from the reply. From these and the job's
 * recovery mapping it builds a restore ticket, then records the created VM and its disks in the
 * recovery state. execute wraps this work and, on failure, attaches a notification event chosen by
 * the failure reason before rethrowing. cleanup reads the VM reference that the restore step
 * stored in the state, destroys that VM and clears the reference.
 */
package com.ralvidex.nbr.controller.vcloud.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.job.recovery.backup.BackupRecoveryJob;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vcloud.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.ralvidex.nbr.controller.vcloud.job.VcloudJobTicket;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vcloud.utils.StringUtils;
import com.ralvidex.nbr.controller.vcloud.utils.VcloudService;
import com.ralvidex.nbr.controller.vcloud.utils.Vm;
import com.vmware.vim25.ManagedObjectReference;

import java.util.HashMap;
import java.util.HashSet;

/**
 * An action whose ticket and state must be the vcloud ticket and recovery state subtypes, because
 * execute and cleanup cast them without checking.
 */
public class RecoverVmAction extends ActionBase {

	/**
	 * Throws before any VM is created if the reply lacks a backup or hint, or if the target is not
	 * a VDC. After Vm.restore returns, the VM reference is stored at once, so cleanup can find it
	 * even if a later step throws.
	 */
	private void doExecute(VcloudJobTicket ticket, RecoveryState state) throws ActionException {
		BackupRecoveryJob recover = ticket.getBackupRecoveryJob();
		PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
				ticket, state, ticket.getSourceTransporter(), 
				recover.getSourceBackupRepository(), recover.getSourceBackupObject().getIdentifier(), 
				recover.getSourceSavepointIdentifier());
		// The handler is tied to the request id, and its backup, hint, disks and files are read
		// right after send.
		RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());
		// Up to 3 connect retries, with a retry interval from 60,000 ms (1 minute) to 300,000 ms
		// (5 minutes).
		new RemoteConnection(recover.getUuid(), handler)
			.setConnectRetries(3)
			.setConnectRetryInterval(60 * 1000L, 5 * 60 * 1000L)
			.setIdleTimeout(300)
			.send(ticket.getSourceTransporter(), request, ticket.getStopToken());
		
		// Vm.restore below needs both the backup and the hint's version, so a reply without either
		// is reported as a corrupted backup object.
		if (null == handler.getBackup() || null == handler.getHint()) {
			throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
		}
		
		// Only disks whose normalized label is mapped get a ticket
		HashMap<String, Vm.DiskTicket> disksTickets = 
				new HashMap<String, Vm.DiskTicket>(handler.getDisksMap().size());
		// A disk skipped here also gets no DiskState later, because the state loop walks only
		// disksTickets.
		for (String id: handler.getDisksMap().keySet()) {
			if (ticket.getRecoveryMapping().getVdiskMapping().containsKey(
					StringUtils.normalizeDiskLabel(handler.getDisksMap().get(id).getLabel()))) {
				disksTickets.put(id, new Vm.DiskTicket()
					.setUuid(id)
					.setLatestFileName(handler.getDisksMap().get(id).getDisk())
					.setCapacity(handler.getDisksMap().get(id).getCapacity()));
			}
		}
		
		// Each file hint becomes a ticket under its key, and a later hint with the same key
		// replaces an earlier one.
		HashMap<String, Vm.FileTicket> fileTickets = new HashMap<String, Vm.FileTicket>();
		for (BackupSessionHandler.FileHint file: handler.getFiles().values()) {
			fileTickets.put(file.getKey(), new Vm.FileTicket(file.getKey())
				.setLabel(file.getLabel())
				.setContent(file.getContent()));
		}
		
		// Full restore is true only for the PRODUCTION recovery type; any other type restores with
		// it false.
		Vm.OperationTicket restoreTicket = new Vm.OperationTicket()
			.setName(recover.getTargetVmName())
			.setNicsMap(ticket.getRecoveryMapping().getVnicMapping())
			.setDisksMap(ticket.getRecoveryMapping().getVdiskMapping())
			.setVmFolder(ticket.getRecoveryMapping().getVmFolder())
			.setDisksTickets(disksTickets)
			.setFiles(fileTickets)
			.setDatastore(ticket.getRecoveryMapping().getDatastoreUuid())
			.setGenerateMac(recover.isGenerateMac())
			.setFullRestore(recover.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION)
			.setForceThinDisks(recover.isConvertToThinDisk())
			.setEventListener(ticket.getEvent());
		
		// A VDC is the only target type accepted, and its uuid is used as the resource pool.
		if (recover.getTargetHostInfo().getType() == Constants.TYPE.VDC) {
			restoreTicket.setResourcePool(recover.getTargetHostInfo().getUuid());
		} else {
			throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Unsupported target type");
		}
		
		VcloudService service = ticket.getVcloudTarget();
		ManagedObjectReference vmMor = Vm.restore(handler.getHint().getVersion(), handler.getBackup(), restoreTicket, service);
		state.setRecoveredVmMor(vmMor.getValue());
		
		// Holds the distinct names of the datastores that receive restored disk data, for the
		// hot-add decision below.
		HashSet<String> datastores = new HashSet<>();
		for (Vm.DiskTicket disk: disksTickets.values()) {
			DiskState recovered = state.newDisk();
			recovered.setUuid(disk.getUuid())
				.setTargetCurrent(disk.getTargetLatestFileName())
				.setCapacity(disk.getCapacity());
			// The source file name comes from the disk hint, while the target file name is read
			// from the ticket after Vm.restore has run.
			String latest = disk.getLatestFileName();
			if (null != latest && !latest.isEmpty()) {
				// For a target file name such as "[ds1] vm/disk.vmdk", the substring from index 1
				// up to the ']' gives "ds1".
				recovered.setSourceCurrent(latest);
				// Datastore name is the part between '[' and ']' of the target file name
				datastores.add(disk.getTargetLatestFileName()
					.substring(1, disk.getTargetLatestFileName().indexOf(']')));
			} else {
				// A disk with no source file name is still recorded, but it is flagged to be
				// skipped and adds no datastore.
				recovered.setShouldSkip(true);
			}
			state.addCurrentDisk(recovered);
		}
		
		// Hot add is evaluated only when the ticket allows it. The check gets the target
		// transporter's VM id, the collected datastores, and whether the transport mode is
		// HOT_ADD.
		if (ticket.utilizeTargetHotAdd()) {
			state.setAllowHotAdd(Vm.requiresHotAdd(ticket.getTargetVcloudTransporter().getVmMorId(), datastores, ticket.getTransporterMode() == JobConstants.TRANSPORT_MODE.HOT_ADD, service));
		}
	}
	
	/**
	 * Failures are always rethrown. A matching reason first gets an event, and any reason not
	 * listed falls to default and is rethrown with no event.
	 */
	@Override
	public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		try {
			doExecute((VcloudJobTicket)ticket, (RecoveryState)state);
		} catch (VcloudActionException ex) {
			// Connection and timeout failures carry a target role hint, since they arise while
			// talking to the restore target.
			switch (ex.getVcloudReason()) {
			case NO_DISK_SPACE:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error28, ex));
				break;
			case ALREADY_EXISTS:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error29, ex));
				break;
			case CONNECTION:
			case TIMEOUT:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.target()));
				break;
			case INVALID_NAME:
			case FILE_NAME_TOO_LONG:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error35, ex));
				break;
			case RESTRICTED_TO_MANAGEMENT:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex, RoleHint.target()));
				break;
			case FILE_TOO_LARGE:
				// For FILE_TOO_LARGE, the exception's hint is cast to String and reduced to a
				// datastore name, which is passed as a string hint.
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error37, ex, StringHint.of(StringUtils.extractDatastoreName((String)ex.getHint()))));
				break;
			case INSUFFICIENT_RESOURCES:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error233, ex));
				break;
			default:
				break;
			}
			
			throw ex;
		} catch (ActionException ex) {
			// Transporter and repository failures mostly carry a source role hint, because the
			// backup is read on the source side.
			switch (ex.getReason()) {
			case INVALID_ADDRESS:
			case TRANSPORTER_CONNECTION_REFUSED:
			case TRANSPORTER_CONNECTION_TIMEDOUT:
			case TRANSPORTER_CONNECTION:
				// Connection-type failures pick novpn2 when the job has a direct-connect
				// transporter, and error13 otherwise.
				if (ticket.hasDirectConnectTransporter()) {
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.source()));
				} else {
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.source()));
				}
				break;
			case TRANSPORTER_INTERNAL_ERROR:
			case TRANSPORTER_RESOURCES_ERROR:
			case TRANSPORTER_PROTOCOL_ERROR:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
				break;
			case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
			case TRANSPORTER_BACKUP_REPOSITORY_IO:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
			case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
			case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_PERM:
			case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
			case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_OBJECT_MISSING:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
				break;
			case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
			case TRANSPORTER_BACKUP_DISK_CORRUPTED:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
				break;
			// This also covers the case raised in doExecute when the reply holds no backup or
			// hint.
			case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.joex141, ex));
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_STORAGE_API_LIMIT:
				ex.setEvent(ticket.getEvent().create(NotificationService.ID.error320, ex, RoleHint.source()));
				break;
			default:
				break;
			}

			throw ex;
		}
	}
	
	@Override
	public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		// Nothing is done unless a VM reference was stored. After destroying the VM the reference
		// is cleared, so a second cleanup call does not destroy it again.
		if (null != ((RecoveryState)state).getRecoveredVmMor()) {
			Vm.destroy(((RecoveryState)state).getRecoveredVmMor(), ((VcloudJobTicket)ticket).getVcloudTarget(), null);
			((RecoveryState)state).setRecoveredVmMor(null);
		}
	}

}
