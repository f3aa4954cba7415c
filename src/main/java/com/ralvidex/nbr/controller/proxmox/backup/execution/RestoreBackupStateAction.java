/*
 * Rebuilds a backup job's disk and file state from the recovery point stored on the backup target,
 * then prepares the next backup run from it. execute casts the ticket and state to their
 * hypervisor-specific types and hands them to doExecute. doExecute picks a rollback point if none
 * is set and calls restoreTargetState, which reads the target's disks, config hash, block size and
 * file tokens over a remote session. It then matches those disks to the source VM's disks, keeps
 * only the mapped ones, and passes the disk tickets with the VM and firewall config to
 * PrepareBackupStateAction.prepareBackup. An ActionException gets a notification event chosen by
 * its reason before it is rethrown.
 */
package com.ralvidex.nbr.controller.proxmox.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.proxmox.job.backup.VmBackupJob;
import com.company.product.libs.proxmox.model.FirewallConfig;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.DifferentialBaseHelper;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.backup.state.BackupState;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.utils.StringUtils;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.HashUtils;

import java.util.HashMap;
import java.util.UUID;

/**
 * Action that restores the state of an earlier backup on the target so a new run can build on it.
 */
public class RestoreBackupStateAction  extends ActionBase{

    /**
     * Reads the rollback point from the target through a remote session and writes its results
     * into state. Returns the restored disks keyed by label, so that doExecute can match them to
     * source disks. The session makes 3 connect retries, with retry interval arguments of 60,000
     * and 300,000 ms and an idle timeout of 5 * 60 = 300. If two disks share a label, only the
     * last one iterated stays in the returned map.
     */
    private static HashMap<String, DiskState> restoreTargetState(ProxmoxJobTicket ticket, BackupState state) throws ActionException {
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state,
                ticket.getTargetTransporter(),
                ticket.getTargetRepository(),
                ticket.getTargetBackup(),
                state.getRollbackPoint());
        BackupSessionHandler handler = new BackupSessionHandler(request.getId());
        new RemoteConnection(ticket.getUuid(), handler)
                .setConnectRetries(3)
                .setConnectRetryInterval(60 * 1000L, 5 * 60 * 1000L)
                .setIdleTimeout(5 * 60)
                .send(ticket.getTargetTransporter(), request, ticket.getStopToken());
        // The stored backup must be of the same type as this job's state, or the action fails as
        // INVALID_ARGUMENT.
        if(handler.getType() != state.getBackupType()) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "Mapping to non-matching backup type");
        }
        // When the target returns no config, the config hash already in state is left unchanged.
        if (null != handler.getConfig()) {
            state.setConfigHash(HashUtils.hash(handler.getConfig()));
        }
        // The target's block size is kept as the previous one, to compare with the block size of
        // the coming run.
        state.setPreviousBlockSize(handler.getBlockSize());
        HashMap<String, DiskState> labeledTargets = new HashMap<>();
        for(String id : handler.getDisksMap().keySet()) {
            BackupSessionHandler.DiskHint hint = handler.getDisksMap().get(id);
            // Each target disk gets a new DiskState with its target uuid, label and target base
            // file; the source side is filled in later by Vm.resolveLabeledDisks.
            DiskState target = state.newDisk();
            target
                    .setUuid(id)
                    .setLabel(hint.getLabel())
                    .setTargetBase(hint.getDisk());
            target.setDriveLabel(StringUtils.getDriveLabel(target.getLabel()));
            labeledTargets.put(hint.getLabel(), target);
        }
        for(BackupSessionHandler.FileHint file : handler.getFiles().values()) {
            // A file with no content is skipped with a warning and gets no file token in state.
            if(null == file.getContent()) {
                PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Missing content for backup related file " + file.getKey());
                continue;
            }
            // Only the content hash is kept in the file token; the content is then set to null so
            // the handler no longer holds it.
            state.addFileToken(file.getKey(), file.getLabel(), file.getId()).setHashLast(HashUtils.hash(file.getContent()));
            file.setContent(null);
        }
        return labeledTargets;
    }

    /**
     * Restores target state, matches it to the source VM's current config and disks, and then
     * prepares the backup. Disks that are not mapped for backup are left out of the current disk
     * set.
     */
    private void doExecute(ProxmoxJobTicket ticket, BackupState state) throws ActionException {
        VmBackupJob backup = ticket.getBackupJob();
        // A rollback point that is already set is reused; otherwise the latest recovery point on
        // the target is used.
        if (null == state.getRollbackPoint()) {
            state.setRollbackPoint(BackupProtocolUtils.latestTargetRecoverypoint(ticket, state));
        }

        // Current disks are cleared first, so that they end up holding only the disks added in the
        // mapping loop below.
        state.getCurrentDisksState().clear();
        HashMap<String, DiskState> labeledDisks = restoreTargetState(ticket, state);
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>();
        HashMap<String, String> disksMap = new HashMap<>();
        ProxmoxService service = ticket.getProxmoxSource();
        GetVirtualMachineConfigResponse vmConfig;
        try {
            // Failures reading VM config are translated by ProxmoxActionException, so execute can
            // attach an event by reason.
            vmConfig = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(
                    ticket.getCurrentBackupJobSourceNodeId(),
                    ProxmoxIdentifierUtil.getVmIdAsLong(ticket.getSourceVm().getIdentifier())));
        } catch(Exception ex) {
            throw ProxmoxActionException.translateProxmoxException(ex);
        }
        FirewallConfig firewallConfig;
        try {
            // The firewall config uses the same node and VM, but the VM id is passed through
            // getVmId rather than getVmIdAsLong.
            firewallConfig = service.getFirewallConfig(new VirtualMachineRequest(
                    ticket.getCurrentBackupJobSourceNodeId(),
                    ProxmoxIdentifierUtil.getVmId(ticket.getSourceVm().getIdentifier())));
        } catch(Exception ex) {
            throw ProxmoxActionException.translateProxmoxException(ex);
        }
        // With no disks on the target, no disk is resolved, and prepareBackup receives empty disk
        // maps.
        if (false == labeledDisks.isEmpty()) {
            Vm.resolveLabeledDisks(service, vmConfig, labeledDisks, ticket.getBackupJob().getVmMappingInfo().getVdiskMapping(), ticket.getBackupJob().getSourceHostInfo().getNodeId());
            JobConstants.DIFF_TRACKING_MODE dtMode = ticket.changesTrackingMode(state);
            for (DiskState labelDisk : labeledDisks.values()) {
                // A disk is kept only when a source base was resolved for it and the job's vdisk
                // mapping has an entry for its source disk uuid whose value is true.
                if (null != labelDisk.getSourceBase()
                        && backup.getVmMappingInfo().getVdiskMapping().containsKey(labelDisk.getSourceDiskUuid())
                        && backup.getVmMappingInfo().getVdiskMapping().get(labelDisk.getSourceDiskUuid())) {
                    // Each run writes to a new target file named by a random UUID, while the
                    // target base stays the one read from the backup.
                    labelDisk.setTargetCurrent(UUID.randomUUID().toString());
                    DifferentialBaseHelper.handleBaseActionForMappingRunDiskForBackup(ticket, state, labelDisk, dtMode);
                    state.addCurrentDisk(labelDisk);
                    // The disk map sends each source disk uuid to itself; the ticket map holds
                    // source and target file names for the same key.
                    disksMap.put(labelDisk.getSourceDiskUuid(), labelDisk.getSourceDiskUuid());
                    disksTickets.put(labelDisk.getSourceDiskUuid(), new Vm.DiskTicket()
                            .setUuid(labelDisk.getUuid())
                            .setBaseFileName(labelDisk.getSourceBase())
                            .setBaseFileUuid(labelDisk.getSourceDiskUuid())
                            .setTargetBaseFileName(labelDisk.getTargetBase())
                            .setTargetLatestFileName(labelDisk.getTargetCurrent())
                            .setShouldMountNbd(labelDisk.shouldMountNbd())
                            .setSupportCbt(labelDisk.isSupportCbt()));
                }
            }
        }
        // The frozen check runs only when state does not already mark the VM as frozen; otherwise
        // false is passed on.
        boolean sourceVmIsFrozen = false;
        if (!state.isVmStateFrozen()) {
            sourceVmIsFrozen = Vm.isFrozen(vmConfig.getVmConfig());
        }
        Vm.OperationTicket vmTicket = new Vm.OperationTicket()
                                        .setDisksMap(disksMap)
                                        .setDisksTickets(disksTickets);
        vmTicket.setSourceIsFrozenByManually(sourceVmIsFrozen);
        // prepareBackup does the rest of the preparation, using the VM and firewall config read
        // above.
        PrepareBackupStateAction.prepareBackup(vmTicket, ticket, state, vmConfig, firewallConfig);
    }

    /**
     * Entry point for the action; it needs a ProxmoxJobTicket and a BackupState, since the casts
     * throw ClassCastException for any other types.
     */
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((ProxmoxJobTicket)ticket, (BackupState) state);
        }
        catch (StoppedActionException ex) {
            throw ex;
        }
        catch (ActionException ex) {
            // Picks a notification ID by failure reason and attaches it to the exception. Most
            // reasons add a target role hint. The corrupted object, missing recovery point and
            // corrupted disk cases add none. Other reasons attach no event, and the exception is
            // always rethrown.
            switch (ex.getReason()) {
                case TRANSPORTER_CONNECTION: {
                    // A connection failure with a direct-connect transporter gets a different
                    // notification from one through any other transporter.
                    if (ticket.hasDirectConnectTransporter()) {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex, new Hint[]{RoleHint.target()}));
                    }
                    else {
                        ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex, new Hint[]{RoleHint.target()}));
                    }
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
                case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
                case TRANSPORTER_BACKUP_REPOSITORY_METADATA: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex, new Hint[]{RoleHint.target()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_MISSING: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex, new Hint[]{RoleHint.target()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex, new Hint[]{RoleHint.target()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex, new Hint[]{RoleHint.target()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_PERM:
                case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex, new Hint[]{RoleHint.target()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex, new Hint[]{RoleHint.target()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_NETWORK: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex, new Hint[]{RoleHint.target()}));
                    break;
                }
                case TRANSPORTER_BACKUP_REPOSITORY_LOCKED: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex, new Hint[]{RoleHint.target()}));
                    break;
                }
                case TRANSPORTER_BACKUP_OBJECT_CORRUPTED: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                    break;
                }
                case TRANSPORTER_BACKUP_OBJECT_MISSING: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex, new Hint[]{RoleHint.target()}));
                    break;
                }
                case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
                case TRANSPORTER_BACKUP_DISK_CORRUPTED: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                    break;
                }
                case TRANSPORTER_INTERNAL_ERROR:
                case TRANSPORTER_RESOURCES_ERROR:
                case TRANSPORTER_PROTOCOL_ERROR: {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex, new Hint[]{RoleHint.target()}));
                    break;
                }
                default:
                    break;
            }
            throw ex;
        }
    }
}
