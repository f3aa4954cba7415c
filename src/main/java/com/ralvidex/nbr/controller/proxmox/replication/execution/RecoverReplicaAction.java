/*
 * Reconfigures the source VM of a replica recovery job with the requested name, NIC and VLAN
 * mappings and MAC generation setting, then records that VM as recovered in the recovery state. On
 * cleanup the same VM is rolled back to the job's source savepoint snapshot.
 */
package com.ralvidex.nbr.controller.proxmox.replication.execution;

import com.company.product.api.plugin.plugins.proxmox.job.recovery.vm.VmRecoveryJob;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.IAction;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.state.RecoveryState;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class RecoverReplicaAction extends ActionBase implements IAction
{
    /**
     * All calls use the source service and the source host's node, with the VM addressed by the
     * numeric id taken from its identifier. The recovered VM is recorded only after reconfig
     * returns, so an exception leaves the state unchanged.
     */
    private void doExecute( ProxmoxJobTicket ticket, RecoveryState state )
        throws ActionException
    {
        VmRecoveryJob recover = ticket.getReplicaRecoveryJob();
        
        Vm.reconfig(
            ProxmoxIdentifierUtil.getVmId(recover.getSourceVm().getIdentifier()),
            new Vm.OperationTicket()
                .setName(recover.getTargetVmName())
                .setNodeId(recover.getSourceHostInfo().getNodeId())
                .setNicsMap(recover.getMappingInfo().getVnicMapping())
                .setVlanSpecs(recover.getMappingInfo().getVnicVlanMapping())
                .setGenerateMac(recover.isGenerateMac())
                .setStopToken(ticket.getStopToken()),
            ticket.getProxmoxSource()
        );
        
        state.setRecoveredVm(recover.getSourceVm().getIdentifier());
    }
    
    @Override
    public void execute( JobTicket ticket,
        ExecutionState<?> state ) 
        throws ActionException
    {
        try
        {
            doExecute((ProxmoxJobTicket)ticket, (RecoveryState)state);
        }
        catch (ProxmoxActionException ex)
        {
            switch (ex.getProxmoxReason())
            {
            }
            
            // A ProxmoxActionException is rethrown without any event attached.
            throw ex;
        }
    }
    
    /**
     * Runs without checking whether execute reached reconfig. Rollback failures are logged as
     * warnings and never propagate, so cleanup does not fail on them.
     */
    @Override
    public void cleanup( JobTicket ticket, ExecutionState<?> state )
        throws ActionException
    {
        VmRecoveryJob recover = ((ProxmoxJobTicket)ticket).getReplicaRecoveryJob();
        try
        {
            String vmId = ProxmoxIdentifierUtil.getVmId(recover.getSourceVm().getIdentifier());
            String point = recover.getSourceSavepointIdentifier();
            String nodeId = recover.getSourceHostInfo().getNodeId();
            ProxmoxService service = ((ProxmoxJobTicket)ticket).getProxmoxSource();
            
            // The JSON body repeats node, vmid and snapname for Vm.rollbackVmToSnapshot, next to
            // the separate arguments.
            JsonObject vmSnapshotConfig = new JsonObject();
            vmSnapshotConfig.addProperty("node", nodeId);
            vmSnapshotConfig.addProperty("vmid", vmId);
            vmSnapshotConfig.addProperty("snapname", point);
            
            Vm.rollbackVmToSnapshot(service, nodeId, vmId, point, vmSnapshotConfig.toString());
        }
        catch( Exception ex )
        {
            PluginInfoService.getService().warn( 
                PluginInfoService.Component.PROXMOX, ex
            );
        }
    }
}
