/*
 * Restores a virtual machine from a backup onto a Proxmox node as one step of a recovery job.
 * execute asks the source transporter for the backup's metadata over a remote connection. It
 * builds the target VM config, converting it first when the backup came from VMware, then creates
 * the VM. It adds one DiskState per disk ticket to the shared RecoveryState. The recovered VM
 * identifier kept in that state links the three entry points: execute sets it, commit reports its
 * removal to the watchdog, and cleanup destroys that VM when it is confirmed and then clears the
 * identifier.
 */
package com.ralvidex.nbr.controller.proxmox.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJob;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.proxmox.backup.remote.protocol.ProxmoxBackup;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.proxmox.utils.VmwareToProxmoxConverter;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Recovery action whose execute, commit and cleanup each cast the generic ticket and state to
 * their Proxmox recovery types, so it must only be run with a ProxmoxJobTicket and a
 * RecoveryState.
 */
public class RestoreVmAction extends ActionBase implements IAction {
    /**
     * Runs in four phases: read the backup metadata, pick disks and storages, create the VM, then
     * queue a DiskState for each disk so the data copy knows what to do.
     */
    private void doExecute(ProxmoxJobTicket ticket, RecoveryState state) throws Exception {
        BackupRecoveryJob recover = ticket.getBackupRecoveryJob();
        // The request names the repository, backup object and savepoint chosen by the recovery
        // job, read through the source transporter.
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(
                ticket, state,
                ticket.getSourceTransporter(),
                recover.getSourceBackupRepository(),
                recover.getSourceBackupObject().getIdentifier(),
                recover.getSourceSavepointIdentifier());
        RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());
        // Up to 3 connect retries with an interval of 60000 to 300000 ms and an idle timeout of 5
        // * 60. The handler's fields are read only after send returns.
        new RemoteConnection(recover.getUuid(), handler)
            .setConnectRetries(3)
            .setConnectRetryInterval(60000L, 300000L)
            .setIdleTimeout(5 * 60)
            .send(ticket.getSourceTransporter(), request, ticket.getStopToken());
        // A VMware backup and a native backup fill different handler fields, so which one must be
        // present depends on the backup type. Missing data or a missing hint throws
        // TRANSPORTER_BACKUP_OBJECT_CORRUPTED, which execute maps to an event with no role hint.
        boolean isMigratedFromVmware = handler.isVmwareBackup();
        boolean hasBackupData = isMigratedFromVmware ? handler.getVmwareBackup() != null : handler.getBackup() != null;
        if (!hasBackupData || null == handler.getHint()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        } else {
            String vmwareGuestId;
            boolean isBiosFirmware;
            // The VMware guest id drives disk label formatting and the firmware decides BIOS or
            // EFI. Native backups are treated as BIOS, so they never get an extra EFI disk.
            if (isMigratedFromVmware) {
                vmwareGuestId = handler.getVmwareBackup() != null ? handler.getVmwareBackup().getConfig().getGuestId() : "";
                isBiosFirmware = VmwareToProxmoxConverter.isBiosFirmware(
                        handler.getVmwareBackup().getConfig().getFirmware());
            } else {
                vmwareGuestId = "";
                isBiosFirmware = true;
            }
            HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>(handler.getDisksMap().size());
            // EFI guests migrated from VMware get an efidisk0 ticket with a random UUID and no
            // source file name. The disk loop below therefore marks its DiskState as skipped.
            if (isMigratedFromVmware && !isBiosFirmware) {
                disksTickets.put("efidisk0", new Vm.DiskTicket().setUuid(UUID.randomUUID().toString()).setLabel("efidisk0"));
            }
            for (String id : handler.getDisksMap().keySet()) {
                BackupSessionHandler.DiskHint diskHint = handler.getDisksMap().get(id);
                // Only disks whose source label is a key of the job's disk mapping are restored;
                // others in the backup are dropped. The check uses the unformatted label, while
                // the ticket is stored under the formatted one.
                if (recover.getMappingInfo().getVdiskMapping().containsKey(diskHint.getLabel())) {
                    String label = isMigratedFromVmware ?
                            VmwareToProxmoxConverter.formatDiskLabelByOs(diskHint.getLabel(), vmwareGuestId) : diskHint.getLabel();
                    disksTickets.put(label, new Vm.DiskTicket()
                            .setUuid(id)
                            .setLatestFileName(diskHint.getDisk())
                            .setCapacity(diskHint.getCapacity())
                            .setLabel(label));
                }
            }
            Map<String, String> disksMap;
            // Mapping keys are formatted the same way as the ticket labels so both maps use the
            // same keys. Collectors.toMap throws IllegalStateException if two source labels format
            // to the same key.
            if (isMigratedFromVmware) {
                // Mapped disks (without EFI)
                disksMap = recover.getMappingInfo().getVdiskMapping().entrySet().stream()
                    .collect(Collectors.toMap(
                            k -> VmwareToProxmoxConverter.formatDiskLabelByOs(k.getKey(), vmwareGuestId),
                            Map.Entry::getValue));
                // For EFI guests add EFI disk mapping preferring first SCSI, then SATA, then any non-empty storage
                if (!isBiosFirmware) {
                    // The EFI storage is the scsi0 storage if that key maps to a non-null value,
                    // otherwise the sata0 storage. For example, with scsi0 mapped to "" the value
                    // "" is chosen, fails the empty check, and the fallback below runs.
                    String efiStorage = disksMap.get("scsi0") != null ? disksMap.get("scsi0") : disksMap.get("sata0");
                    if (StringUtils.isEmpty(efiStorage)) {
                        // Takes the first non-empty storage in the collected map's iteration
                        // order, which is unspecified. If every value is empty this yields null.
                        efiStorage = disksMap.values().stream()
                                .filter(v -> !StringUtils.isEmpty(v))
                                .findFirst()
                                .orElse(null);
                    }
                    disksMap.put("efidisk0", efiStorage);
                }
            } else {
                // Native backups keep the job's mapping object as is, with no label formatting and
                // no EFI entry.
                disksMap = recover.getMappingInfo().getVdiskMapping();
            }

            // VMware-origin names go through the Proxmox name formatter; native names are used
            // unchanged.
            String name = isMigratedFromVmware ?
                VmwareToProxmoxConverter.formatProxmoxName(recover.getTargetVmName()) : recover.getTargetVmName();
            Vm.OperationTicket restoreTicket = new Vm.OperationTicket()
                .setName(name)
                .setHost(recover.getTargetHostInfo().getHost())
                .setNodeId(recover.getTargetHostInfo().getNodeId())
                .setNicsMap(recover.getMappingInfo().getVnicMapping())
                .setVlanSpecs(recover.getMappingInfo().getVnicVlanMapping())
                .setDisksMap(disksMap)
                .setDisksTickets(disksTickets)
                .setPoolId(recover.getMappingInfo().getPoolId())
                .setGenerateMac(recover.isGenerateMac())
                .setStopToken(ticket.getStopToken())
                .setEventListener(ticket.getEvent())
            ;
            // Only a PRODUCTION recovery type is a full restore.
            restoreTicket.setFullRestore(JobConstants.RECOVERY_TYPE.PRODUCTION == recover.getRecoveryType());
            final ProxmoxService service = ticket.getProxmoxTarget();
            ProxmoxBackup.Vm.Config config;
            // The VMware conversion reads restoreTicket and state, so the ticket must be fully
            // populated before this call.
            if (isMigratedFromVmware) {
                String jsonData = VmwareToProxmoxConverter.proxmoxCfgFromVmware(
                        handler.getVmwareBackup(), restoreTicket, state);
                config = ProxmoxBackup.Vm.Config.newBuilder()
                        .setJsonData(jsonData)
                        .build();
            } else {
                config = handler.getBackup().getConfig();
            }
            // The identifier is stored right after creation so cleanup can find and remove the VM
            // if any later step throws.
            GetVirtualMachineConfigResponse targetVmConfig = Vm.createVm(restoreTicket, config,
                    service, ticket.getTargetProxmoxTransporter(), isMigratedFromVmware);
            state.setRecoveredVm(targetVmConfig.getVmConfig().getUuid());
            // Runs before the disk loop, which reads each ticket's target file name. This method
            // never sets that value itself.
            Vm.resolveTargetDisks(restoreTicket, targetVmConfig, service,
                    recover.getTargetHostInfo().getNodeId());
            // Registers the new VM with the watchdog under the target role; commit and cleanup
            // later report its removal.
            ticket.getWatchdog().reportCreation(new ReportCreationRequest()
                    .setObjectType(Constants.TYPE.VM)
                    .setIdentifier(state.getRecoveredVm())
                    .setRoleHint(RoleHint.target()));
            // Creates one DiskState per ticket, including a synthetic efidisk0, with the target
            // file and capacity from the ticket.
            for (Vm.DiskTicket disk : disksTickets.values()) {
                DiskState recovered = state.newDisk();
                recovered.setUuid(disk.getUuid())
                        .setTargetCurrent(disk.getTargetLatestFileName())
                        .setCapacity(disk.getCapacity());

                final String latest = disk.getLatestFileName();
                // A disk with a null or empty source file name has nothing to copy, so it is
                // flagged to skip instead of getting a source file.
                if (null != latest && false == latest.isEmpty()) {
                    recovered.setSourceCurrent(latest);
                } else {
                    recovered.setShouldSkip(true);
                }

                recovered.setShouldMountNbdOnTarget(disk.shouldMountNbd());

                state.addCurrentDisk(recovered);
            }
        }
    }

    /**
     * Runs the restore and attaches a user-facing notification event to known failures before
     * rethrowing.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state)
            throws ActionException {
        try {
            doExecute((ProxmoxJobTicket) ticket, (RecoveryState) state);
        } catch (ProxmoxActionException ex) {
            switch (ex.getProxmoxReason()) {
            default:
                throw ex;
            }
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // Chooses a notification id by failure reason. Most carry a source role hint;
            // object-corruption, restore-point, disk and IO failures carry none.
            switch (ex.getReason()) {
            case INVALID_ADDRESS:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION:
                // Connection failures choose their notification by whether the ticket has a
                // direct-connect transporter.
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, new Hint[] { RoleHint.source() }));
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, new Hint[] { RoleHint.source() }));
                }
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
            case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
            case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, new Hint[] { RoleHint.source() }));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, new Hint[] { RoleHint.source() }));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, new Hint[] { RoleHint.source() }));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, new Hint[] { RoleHint.source() }));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, new Hint[] { RoleHint.source() }));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, new Hint[] { RoleHint.source() }));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, new Hint[] { RoleHint.source() }));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, new Hint[] { RoleHint.source() }));
                break;
            case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.joex141, ex, new Hint[0]));
                break;
            case TRANSPORTER_BACKUP_OBJECT_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, new Hint[] { RoleHint.source() }));
                break;
            case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
            case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex, new Hint[0]));
                break;
            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, new Hint[] { RoleHint.source() }));
                break;
            case TRANSPORTER_BACKUP_REPOSITORY_IO:
            case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex, new Hint[0]));
            default:
                break;
            }
            // The exception is always rethrown; reasons not listed above leave with no event
            // attached.
            throw ex;
        } catch (Exception e) {
            // Any other exception, including a failed cast of ticket or state, becomes a GENERIC
            // Proxmox failure carrying only the message.
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, e.getMessage());
        }
    }

    /**
     * Reports the recovered VM's removal to the watchdog without destroying the VM. Cleanup
     * reports the same removal after it destroys the VM.
     */
    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state)
            throws ActionException {
        ticket
            .getWatchdog()
            .reportRemoval(new ReportRemovalRequest()
                    .setObjectType(Constants.TYPE.VM)
                    .setIdentifier(((RecoveryState) state).getRecoveredVm()));
    }
    
    /**
     * Does nothing when no VM was recorded, for example when creation failed or cleanup already
     * ran.
     */
    private void doCleanup(ProxmoxJobTicket ticket, RecoveryState state) throws ActionException {
        if (null == state.getRecoveredVm()) { 
            return;
        }
        
        try {
            ProxmoxService service = ticket.getProxmoxTarget();
            String nodeId = ticket.getBackupRecoveryJob().getTargetHostInfo().getNodeId();
            // Destroys the VM only when it is confirmed on the target node to be the recovered VM.
            // The id is derived from the stored identifier.
            if (Vm.isConfirmedVm(state.getRecoveredVm(), nodeId, service)) {
                VirtualMachineRequest request = new VirtualMachineRequest(
                        nodeId,
                        ProxmoxIdentifierUtil.getVmId(state.getRecoveredVm()));
                service.destroyVm(request, false, false);
                ticket.getWatchdog().reportRemoval(new ReportRemovalRequest()
                        .setObjectType(Constants.TYPE.VM)
                        .setIdentifier(state.getRecoveredVm()));
            } else {
                // An unconfirmed VM is left in place and only a warning is logged, so a VM this
                // recovery did not create is never destroyed.
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                        "Not destroying VM \"{0}\" on node \"{1}\": it is not confirmed to be the VM this recovery created.",
                        new Object[] { state.getRecoveredVm(), nodeId });
            }
            
        } catch (Exception ex) {
            // Failures are logged and swallowed, so cleanup never throws from here and still
            // clears the identifier.
            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, ex);
        }
        
        // Clearing the identifier makes a repeated cleanup a no-op, even after a destroy that
        // failed.
        state.setRecoveredVm(null);
    }
    
    /**
     * Delegates after casting to the Proxmox ticket and recovery state.
     */
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) 
            throws ActionException {
        doCleanup((ProxmoxJobTicket) ticket, (RecoveryState) state);
    }
}
