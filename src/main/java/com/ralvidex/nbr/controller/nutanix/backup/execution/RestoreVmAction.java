/*
 * Restores a virtual machine from a backup savepoint. The action asks the source transporter for
 * the backup's metadata over a remote connection. It then builds a restore ticket from the job's
 * vNIC and vdisk mappings, creates the VM on the target service, and records the VM and its disks
 * in the RecoveryState. execute wraps that work and attaches a notification event to failures.
 * cleanup deletes a created VM, and commit reports the VM's removal to the watchdog. The recovered
 * VM uuid in the state is what links execute, cleanup and commit.
 */
package com.ralvidex.nbr.controller.nutanix.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.BackupRecoveryJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.nutanix.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;
import com.ralvidex.nbr.controller.nutanix.job.NutanixJobTicket;
import com.ralvidex.nbr.controller.nutanix.state.DiskState;
import com.ralvidex.nbr.controller.nutanix.state.RecoveryState;
import com.ralvidex.nbr.controller.nutanix.utils.NutanixService;
import com.ralvidex.nbr.controller.nutanix.utils.Vm;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.util.HashMap;
import java.util.Map;

/**
 * The action holds no fields, so everything passes between its phases through the ticket and the
 * execution state.
 */
public class RestoreVmAction extends ActionBase {

    /**
     * Sends the read request, checks the reply, keeps only the mapped disks, creates the VM and
     * then fills the state, in that order. The uuid is stored right after creation, so a failure
     * in any later step still leaves cleanup able to delete the VM.
     */
    private void doExecute(NutanixJobTicket ticket, RecoveryState state) throws ActionException {
        final BackupRecoveryJob recover = ticket.getBackupRecoveryJob();

        // Compose restore request protocol
        final PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
                ticket, state,
                ticket.getSourceTransporter(),
                recover.getSourceBackupRepository(),
                recover.getSourceBackupObject().getIdentifier(),
                recover.getSourceSavepointIdentifier()
        );

        // Send request to transporter
        RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());
        // The handler collects the backup, hint and disk map that are read once send returns. The
        // connection gets three connect retries, retry interval values of 60000 and 300000, an
        // idle timeout of 300 and the ticket's stop token.
        new RemoteConnection(recover.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60000L, 300000L)
                .setIdleTimeout(300)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());

        // The reply must carry both a backup and a hint. If either is null, the failure is
        // reported as a corrupted backup object, which execute maps to error72 with no role hint.
        if (null == handler.getBackup() || null == handler.getHint()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        // Build virtual disk overrides list
        final HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>(handler.getDisksMap().size());
        // The vdisk mapping is keyed by disk label, and its value becomes the disk's storage
        // container uuid.
        final Map<String, String> vDiskMapping = recover.getMappingInfo().getVdiskMapping();
        // Disks whose label has no mapping entry are dropped. For example, with disks labelled "a"
        // and "b" and a mapping of only "a", one ticket is built, for "a", with the container
        // taken from the mapping under "a". Tickets are keyed by the transporter's disk id, and
        // that id is also the ticket uuid.
        for (String id : handler.getDisksMap().keySet()) {
            final String diskLabel = handler.getDisksMap().get(id).getLabel();
            // Include only disks present in the job's vdisk mapping
            if (vDiskMapping.containsKey(diskLabel)) {
                BackupSessionHandler.DiskHint diskHint = handler.getDisksMap().get(id);
                // Storage container uuid comes from job's mapping info.
                disksTickets.put(id, new Vm.DiskTicket()
                        .setUuid(id)
                        .setLatestFileName(diskHint.getDisk())
                        .setCapacity(diskHint.getCapacity())
                        .setStorageContainerUuid(vDiskMapping.get(diskLabel))
                        .setLabel(diskHint.getLabel())
                );
            }
        }

        // The whole vdisk mapping is also passed as the disks map, next to the filtered per-disk
        // tickets.
        final Vm.OperationTicket restoreTicket = new Vm.OperationTicket()
                .setName(recover.getTargetVmName())
                .setGenerateMac(recover.isGenerateMac())
                .setNicsMap(recover.getMappingInfo().getVnicMapping())
                .setDisksMap((HashMap) recover.getMappingInfo().getVdiskMapping())
                .setDisksTickets(disksTickets);
        // A full restore is requested only for the PRODUCTION recovery type; every other type gets
        // false.
        restoreTicket.setFullRestore(recover.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION);
        final NutanixService service = ticket.getNutanixTarget();
        // Vm.restore receives the same ticket objects that the loop below reads back, including
        // getTargetLatestFileName.
        final GetDtoUhuraVmConfigDTO recoverVm = Vm.restore(state, handler.getBackup(), restoreTicket, service);
        // The creation is reported to the watchdog with the target role, under the same uuid that
        // cleanup and commit later use.
        state.setRecoveredVm(recoverVm.getUuid());
        ticket.getWatchdog().reportCreation(new ReportCreationRequest()
                .setObjectType(Constants.TYPE.VM)
                .setIdentifier(state.getRecoveredVm())
                .setRoleHint(RoleHint.target())
        );

        // Report newly created virtual disks to the execution state
        for (Vm.DiskTicket disk : disksTickets.values()) {
            // Build initial record of a disk locally
            final DiskState recovered = state.newDisk();
            // One DiskState is created per kept disk ticket; disks dropped by the label filter get
            // none.
            recovered.setUuid(disk.getUuid()).setLabel(disk.getLabel())
                        .setTargetCurrent(disk.getTargetLatestFileName())
                        .setCapacity(disk.getCapacity());
                // Set current savepoint volume
                final String latest = disk.getLatestFileName();
                // A null or empty source file name marks the disk to be skipped instead of setting
                // a source volume.
                if (null != latest && !latest.isEmpty()) {
                    recovered.setSourceCurrent(latest);
                } else {
                    recovered.setShouldSkip(true);
                }

            // The source disk uuid is the transporter's disk id, the same value set as the
            // record's uuid.
            recovered.setStorageContainerUuid(disk.getStorageContainerUuid())
                    .setSourceDiskUuid(disk.getUuid());
            state.addCurrentDisk(recovered);
        }
    }

    /**
     * Casts the ticket and state to their restore types, so passing any other type fails with a
     * ClassCastException before any work starts.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Each handler may attach an event and then always rethrows the same exception. Reasons
        // not listed in a switch leave the exception without an event.
        try {
            doExecute((NutanixJobTicket)ticket, (RecoveryState)state);
        } catch (NutanixActionException ex) {
            switch (ex.getNutanixReason()) {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.target()));
                break;
                case MAC_ADDRESS_ALREADY_EXISTS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error219, ex, RoleHint.target()));
                break;
            }
            throw ex;
        } catch (ActionException ex) {
            switch (ex.getReason()) {
                case INVALID_ADDRESS:
                case TRANSPORTER_CONNECTION_REFUSED:
                case TRANSPORTER_CONNECTION_TIMEDOUT:
                case TRANSPORTER_CONNECTION:
                    // Connection failures pick novpn2 when the ticket has a direct-connect
                    // transporter and error13 otherwise. Both use the source role.
                    if (ticket.hasDirectConnectTransporter())
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, RoleHint.source()));
                    else
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, RoleHint.source()));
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
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, RoleHint.source()));
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, RoleHint.source()));
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, RoleHint.source()));
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, RoleHint.source()));
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, RoleHint.source()));
                break;
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                    // Corrupted-object, restore-point-missing, disk-corrupted, IO and
                    // decompression failures are created without a role hint.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                break;
                case TRANSPORTER_BACKUP_OBJECT_MISSING:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, RoleHint.source()));
                break;
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                break;
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, RoleHint.source()));
                break;
                case TRANSPORTER_BACKUP_REPOSITORY_IO:
                case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                break;
            }
            throw ex;
        }
    }

    /**
     * Undoes execute by deleting the VM that was created, if any.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        final NutanixService service = ((NutanixJobTicket)ticket).getNutanixTarget();
        final String vmUuid = ((RecoveryState)state).getRecoveredVm();
        // No uuid means no VM was created, for example when the transporter request failed, or
        // that cleanup already ran.
        if (null == vmUuid) {
            return;
        }
        // The removal is reported only after deletion succeeds, because a throwing deleteVm skips
        // the report.
        try {
            service.deleteVm(vmUuid);
            ticket.getWatchdog().reportRemoval(new ReportRemovalRequest()
                    .setObjectType(Constants.TYPE.VM)
                    .setIdentifier(vmUuid)
            );
        } catch (ActionException ex) {
            // A failed delete is logged rather than rethrown, so cleanup does not fail the job
            // over it.
            PluginInfoService.getService().error(PluginInfoService.Component.NUTANIX, ex);
        }
        ((RecoveryState)state).setRecoveredVm(null);
    }

    /**
     * Reports the recovered VM's removal to the watchdog without deleting it on the target.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        ticket.getWatchdog().reportRemoval(new ReportRemovalRequest()
                .setObjectType(Constants.TYPE.VM)
                .setIdentifier(((RecoveryState)state).getRecoveredVm())
        );
    }
}
