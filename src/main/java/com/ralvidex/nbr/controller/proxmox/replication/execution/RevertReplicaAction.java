/*
 * Reverts a VM to its last savepoint snapshot, choosing the VM, snapshot, node and Proxmox service
 * from the job type. Replication jobs use the target VM and target host; any other job is treated
 * as a replica recovery job and uses the source side. doExecute resolves these values, checks that
 * the VM exists and is stopped, then rolls it back, and execute attaches a notification event to
 * each known failure reason. A replication job without a target VM or savepoint is skipped, but a
 * recovery job missing either is an error.
 */
package com.ralvidex.nbr.controller.proxmox.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.proxmox.job.replication.backup.BackupReplicationJob;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.ExecutionState;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;

public class RevertReplicaAction extends ActionBase implements IAction
{
    /**
     * The checks run in a fixed order before any change: the VM config must be readable and
     * present and must show a stopped VM, and only then is the rollback issued.
     */
    public void doExecute( ProxmoxJobTicket ticket, ExecutionState state )
        throws ActionException
    {
        String vmId = null;
        String point = null;
        String nodeId = null;
        
        ProxmoxService service = null;
        
        if ( ticket.getJob() instanceof VmReplicationJob )
        {
            VmReplicationJob replicate = ticket.getReplicationJob();
            // With no target VM there is nothing to revert, so the method returns silently; a
            // missing savepoint returns only after a warning.
            if( null == replicate.getTargetVm() )
            {
                return;
            }
            vmId = ProxmoxIdentifierUtil.getVmId(replicate.getTargetVm().getIdentifier());
            if( null == replicate.getLastSavepointUuid() )
            {
                PluginInfoService.getService().warn(
                    PluginInfoService.Component.GENERAL, "Missing replica savepoint UUID, VM revert is skipped..."
                );
                return;
            }
            point = replicate.getLastSavepointUuid();
            nodeId = replicate.getTargetHostInfo().getNodeId();
            service = ticket.getProxmoxTarget();
        }
        else if ( ticket.getJob() instanceof BackupReplicationJob )
        {
            BackupReplicationJob replicateFromBackup = ticket.getReplicateFromBackupJob();
            if( null == replicateFromBackup.getTargetVm() )
            {
                return;
            }
            vmId = ProxmoxIdentifierUtil.getVmId(replicateFromBackup.getTargetVm().getIdentifier());
            if( null == replicateFromBackup.getLastSavepointUuid() )
            {
                PluginInfoService.getService().warn(
                    PluginInfoService.Component.GENERAL, "Missing replica savepoint UUID, VM revert is skipped..."
                );
                return;
            }
            point = replicateFromBackup.getLastSavepointUuid();
            nodeId = replicateFromBackup.getTargetHostInfo().getNodeId();
            service = ticket.getProxmoxTarget();
        }
        else
        {
            // Any job that is not a replication job lands here. Unlike the replication branches,
            // missing data here throws INVALID_ARGUMENT, which execute reports with a NULL hint.
            VmRecoveryJob recover = ticket.getReplicaRecoveryJob();
            if( null == recover.getSourceVm() )
            {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
            vmId = ProxmoxIdentifierUtil.getVmId(recover.getSourceVm().getIdentifier());
            if( null == recover.getSourceSavepointIdentifier() )
            {
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
            point = recover.getSourceSavepointIdentifier();
            nodeId = recover.getSourceHostInfo().getNodeId();
            service = ticket.getProxmoxSource();
        }
        
        GetVirtualMachineConfigResponse response = null;
        try
        {
            // Long.parseLong runs inside the try, so a non-numeric vmId ends as GENERIC, like any
            // service error.
            response = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId, Long.parseLong(vmId)));
        }
        catch (Throwable t)
        {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.GENERIC, t);
        }
        
        // A null response or null config is treated as the VM not existing on that node.
        if (response == null || response.getVmConfig() == null)
        {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.RESOURCE_NOT_FOUND);
        }
        
        // A rollback needs a stopped VM; a running VM raises VM_STATE, which execute reports as an
        // ict32 event.
        if (!Vm.isStopped(response.getVmConfig().getStatus()))
        {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_STATE);
        }
        
        try
        {
            JsonObject vmSnapshotConfig = new JsonObject();
            vmSnapshotConfig.addProperty("node", nodeId);
            vmSnapshotConfig.addProperty("vmid", vmId);
            vmSnapshotConfig.addProperty("snapname", point);
            
            // A ProxmoxActionException from the rollback keeps its own reason; any other exception
            // is wrapped as SNAPSHOT_MISSING.
            Vm.rollbackVmToSnapshotOrThrow(service, nodeId, vmId, point, vmSnapshotConfig.toString());
        }
        catch (ProxmoxActionException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.SNAPSHOT_MISSING, ex);
        }
    }

    /**
     * Each handled Proxmox reason gets its event attached before the rethrow. SNAPSHOT_MISSING and
     * SNAPSHOT_REVERT_FAILED pass the exception's hint, cast to String, into the event.
     */
    @Override
    public void execute( JobTicket ticket, 
        com.ralvidex.nbr.controller.state.ExecutionState<?> state ) 
        throws ActionException
    {
        try
        {
            doExecute((ProxmoxJobTicket)ticket, (ExecutionState)state);
        }
        catch (ProxmoxActionException ex)
        {
            switch (ex.getProxmoxReason())
            {
                case VM_STATE:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.ict32, ex));
                    break;
                }
                case SNAPSHOT_MISSING:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.ict29, ex, StringHint.of((String)ex.getHint())));
                    break;
                }
                case SNAPSHOT_REVERT_FAILED:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error455, ex, StringHint.of((String)ex.getHint())));
                    break;
                }
            }
            
            throw ex;
        }
        catch (StoppedActionException ex)
        {
            throw ex;
        }
        catch (ActionException ex)
        {
            // Only INVALID_ARGUMENT gets an event here; in doExecute it comes from the recovery
            // branch when the source VM or savepoint is missing. Other reasons are rethrown as
            // they are.
            switch (ex.getReason())
            {
                case INVALID_ARGUMENT:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error31, ex, StringHint.of("NULL")));
                    break;
                }
            }
            
            throw ex;
        }
    }
}
