/*
 * Flash-boots a virtual machine from a backup savepoint onto a Proxmox target, and removes it
 * again on cleanup. execute casts the ticket and state and hands them to doExecute. doExecute
 * reads the backup object's configuration and disk list over a remote session, filters the disks
 * against the job's disk mapping, and has Vm.createVm build the VM, then stores the new VM's uuid
 * in the state. execute turns ActionException reasons into notification events before rethrowing
 * them, and cleanup uses the stored uuid to destroy the VM and then clears it.
 */
package com.ralvidex.nbr.controller.proxmox.backup.flash;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.VmBootJob;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.backup.remote.RecoverVmSessionHandler;
import com.ralvidex.nbr.controller.proxmox.backup.state.FlashBootState;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.DiskState;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.HashMap;

public class RestoreVmAction extends ActionBase implements IAction {

    /**
     * Order matters: the remote read must finish before disks can be matched, and the recovered VM
     * is recorded only after createVm returns, so a failure inside createVm leaves the state's
     * recovered VM unchanged.
     */
    private void doExecute(ProxmoxJobTicket ticket, FlashBootState state) throws Exception {
        VmBootJob boot = ticket.getBackupFlashBootJob();
        // Builds the read request for the chosen savepoint of the backup object in the source
        // repository; the request id ties the session handler to this request.
        PrimaryProtocol.Request.Builder request = BackupProtocolUtils.readBackupRequest(ticket, state,
                ticket.getSourceTransporter(), boot.getSourceBackupRepository(), boot.getBackupObject(),
                boot.getSavepointIdentifier());
        RecoverVmSessionHandler handler = new RecoverVmSessionHandler(request.getId());
        // Sends the request to the source transporter with the job's stop token passed along;
        // connecting is retried 3 times, with a retry interval bounded by 60,000 and 300,000, and
        // the session ends after an idle timeout of 300.
        new RemoteConnection(boot.getUuid(), handler)
                .setConnectRetries(3).setConnectRetryInterval(60_000L, 300_000L).setIdleTimeout(300)
                .send(ticket.getSourceTransporter(), request, ticket.getStopToken());
        // getBackup already throws when the received config is absent or is not a PROXMOX_VM
        // backup; this check also rejects a session that delivered no hint, and reports both cases
        // as a corrupted backup object.
        if (null == handler.getBackup() || null == handler.getHint()) {
            throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_OBJECT_CORRUPTED);
        }

        // Disk tickets are keyed by disk label, not by id, so when two disks share a label only
        // the one visited last is kept.
        HashMap<String, Vm.DiskTicket> disksTickets = new HashMap<>(handler.getDisksMap().size());
        for (String id : handler.getDisksMap().keySet()) {
            DiskState recorded = state.getDisksState().get(id);
            // Disks reported by the backup but absent from the state's disk records are not
            // restored.
            if (null == recorded) {
                continue;
            }
            String recordedLabel = recorded.getLabel();

            // A disk is kept only when its label appears in the job's disk mapping and the
            // recorded label is unset or matches. Example: backup disk d1 labelled scsi0, a
            // mapping containing scsi0 and a recorded label of null give a ticket under scsi0; a
            // recorded label of scsi1 skips it.
            if (boot.getMappingInfo().getVdiskMapping().containsKey(handler.getDisksMap().get(id).getLabel())
                    && (null == recordedLabel ||
                        recordedLabel.equals(handler.getDisksMap().get(id).getLabel()))) {

                // Storage comes from the state's recorded target, while file name, capacity and
                // label come from the session's disk map.
                disksTickets.put(handler.getDisksMap().get(id).getLabel(), new Vm.DiskTicket()
                        .setUuid(id)
                        .setLatestFileName(handler.getDisksMap().get(id).getDisk())
                        .setCapacity(handler.getDisksMap().get(id).getCapacity())
                        .setLabel(handler.getDisksMap().get(id).getLabel())
                        .setStorage(recorded.getTargetCurrent()));
            }
        }

        // Host, name, network, VLAN, disk and pool mappings and MAC generation come from the job,
        // while the stop token and event listener are passed on from the ticket.
        Vm.OperationTicket opTicket = new Vm.OperationTicket()
                .setName(boot.getTargetVmName())
                .setHost(boot.getTargetHostInfo().getHost())
                .setNodeId(boot.getTargetHostInfo().getNodeId())
                .setNicsMap(boot.getMappingInfo().getVnicMapping())
                .setVlanSpecs(boot.getMappingInfo().getVnicVlanMapping())
                .setDisksMap(boot.getMappingInfo().getVdiskMapping())
                .setDisksTickets(disksTickets)
                .setPoolId(boot.getMappingInfo().getPoolId())
                .setGenerateMac(boot.isGenerateMac())
                .setStopToken(ticket.getStopToken())
                .setEventListener(ticket.getEvent())
                .setFlashBoot();
        // Set full restore if this is production flash boot.
        opTicket.setFullRestore(boot.getRecoveryType() == JobConstants.RECOVERY_TYPE.PRODUCTION);

        ProxmoxService service = ticket.getProxmoxTarget();
        GetVirtualMachineConfigResponse targetVmConfig = Vm.createVm(opTicket, handler.getBackup().getConfig(), service,
                ticket.getTargetTransporterForFlashBoot(), false);
        // Recording the uuid is what lets cleanup find and destroy this VM later.
        state.setRecoveredVm(targetVmConfig.getVmConfig().getUuid());
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((ProxmoxJobTicket)ticket, (FlashBootState)state);
        }
        catch (ProxmoxActionException ex) {
            // No Proxmox reason is singled out; every one is rethrown unchanged, with no event
            // attached here.
            switch (ex.getProxmoxReason()) {
            default:
                throw ex;
            }
        }
        catch (StoppedActionException ex) {
            // A stop is rethrown as is and never goes through the event mapping below.
            throw ex;
        }
        catch (ActionException ex) {
            // Each reason group gets its own notification id. Most events carry a source role
            // hint, but object corruption, a missing restore point, disk corruption, repository IO
            // and decompression failures are created without hints. Unlisted reasons are rethrown
            // with no event.
            switch (ex.getReason()) {
            case INVALID_ADDRESS:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case TRANSPORTER_CONNECTION:
                // Connection failures use a different notification depending on whether the ticket
                // has a direct-connect transporter.
                if (ticket.hasDirectConnectTransporter()) {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.novpn2, ex,
                            new Hint[]{RoleHint.source()}));
                } else {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error13, ex,
                            new Hint[]{RoleHint.source()}));
                }
                break;

            case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
            case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
            case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error52, ex,
                        new Hint[]{RoleHint.source()}));
                break;

            case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error99, ex,
                        new Hint[]{RoleHint.source()}));
                break;

            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error100, ex,
                        new Hint[]{RoleHint.source()}));
                break;

            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error5, ex,
                        new Hint[]{RoleHint.source()}));
                break;

            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error6, ex,
                        new Hint[]{RoleHint.source()}));
                break;

            case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error85, ex,
                        new Hint[]{RoleHint.source()}));
                break;

            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error8, ex,
                        new Hint[]{RoleHint.source()}));
                break;

            case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error98, ex,
                        new Hint[]{RoleHint.source()}));
                break;

            case TRANSPORTER_BACKUP_OBJECT_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error72, ex));
                break;

            case TRANSPORTER_BACKUP_OBJECT_MISSING:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error4, ex,
                        new Hint[]{RoleHint.source()}));
                break;

            case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
            case TRANSPORTER_BACKUP_DISK_CORRUPTED:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error71, ex));
                break;

            case TRANSPORTER_INTERNAL_ERROR:
            case TRANSPORTER_RESOURCES_ERROR:
            case TRANSPORTER_PROTOCOL_ERROR:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error16, ex,
                        new Hint[]{RoleHint.source()}));
                break;

            case TRANSPORTER_BACKUP_REPOSITORY_IO:
            case TRANSPORTER_OBJECT_DECOMPRESSION_FAILURE:
                ex.setEvent(ticket.getEvent().create(NotificationService.ID.error17, ex));
                break;

            default:
                break;
            }
            throw ex;
        }
        catch (Exception e) {
            // Any other failure, runtime ones included, becomes a generic Proxmox failure that
            // carries only the original message.
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, e.getMessage());
        }
    }

    /**
     * Returns at once when no VM was recorded, so a second call after a completed cleanup does
     * nothing.
     */
    private void doCleanup(ProxmoxJobTicket ticket, RecoveryState state) throws ActionException {
        if (null == state.getRecoveredVm()) {
            return;
        }
        try {
            ProxmoxService service = ticket.getProxmoxTarget();
            String nodeId = ticket.getBackupFlashBootJob().getTargetHostInfo().getNodeId();
            // The VM is destroyed only when Vm.isConfirmedVm accepts the recorded uuid on the
            // target node; otherwise a warning is logged and the VM is left in place.
            if (Vm.isConfirmedVm(state.getRecoveredVm(), nodeId, service)) {
                // ProxmoxIdentifierUtil derives the VM id for the destroy request from the
                // recorded uuid.
                service.destroyVm(new VirtualMachineRequest(nodeId,
                        ProxmoxIdentifierUtil.getVmId(state.getRecoveredVm())),
                        false, false);
            }
            else {
                PluginInfoService.getService().warn(PluginInfoService.Component.PROXMOX,
                        "Not destroying VM \"{0}\" on node \"{1}\": it is not confirmed to be the flash booted VM. " +
                        "Storage and target cleanup is still attempted.",
                        state.getRecoveredVm(), nodeId);
            }
        }
        catch (Exception ex) {
            // Failures are logged rather than thrown, so the recorded VM is still cleared below.
            PluginInfoService.getService().error(PluginInfoService.Component.PROXMOX, ex);
        }
        // Cleared whether or not the VM was destroyed, so a later cleanup returns early.
        state.setRecoveredVm(null);
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // The state must be a RecoveryState; any other type fails the cast before doCleanup runs.
        doCleanup((ProxmoxJobTicket) ticket, (RecoveryState) state);
    }

}
