/*
 * Creates a Proxmox snapshot on the replication target VM and records its name in the replication
 * state, as the recovery point for the SAVEPOINT role or as the rollback point for the ROLLBACK
 * role. execute casts the ticket and state, then calls doExecute. doExecute finds the target node
 * from the job type, builds a randomly named snapshot, creates it, reports it to the ticket's
 * watchdog and stores the name. On commit, SAVEPOINT stops tracking the recovery point and shifts
 * the block-size bookkeeping, while ROLLBACK deletes its snapshot; cleanup deletes whichever point
 * the role owns. Both roles read and write the same snapshot time in state, so within one state
 * the first role to set it fixes the description timestamp for the other.
 */
package com.ralvidex.nbr.controller.proxmox.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.proxmox.common.Constants;
import com.company.product.api.plugin.plugins.proxmox.job.replication.VmReplicationJob;
import com.company.product.api.plugin.plugins.proxmox.job.replication.backup.BackupReplicationJob;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.proxmox.execution.ProxmoxActionException;
import com.ralvidex.nbr.controller.proxmox.job.ProxmoxJobTicket;
import com.ralvidex.nbr.controller.proxmox.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.proxmox.utils.Vm;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.UUID;

import org.joda.time.DateTime;

public class CreateSavepointAction extends ActionBase
{
    /**
     * Picks which state field gets the snapshot name and whether the stopped-VM check runs:
     * ROLLBACK needs the target VM to be stopped, SAVEPOINT does not.
     */
    public enum POINT_ROLE { SAVEPOINT, ROLLBACK }
    
    /**
     * Fixed at construction and switched on by every method, so a null role throws
     * NullPointerException at the first switch.
     */
    private POINT_ROLE role;
    
    public CreateSavepointAction(POINT_ROLE role)
    {
        this.role = role;
    }
    
    /**
     * Both roles end with the same create, report and record steps. They differ only in where the
     * VM identifier comes from (state for SAVEPOINT, ticket for ROLLBACK), in the snapshot prefix
     * and in the stopped-VM check. The state field is set only after the snapshot exists and the
     * watchdog knows of it, so a failed creation leaves the earlier point in place.
     */
    public void doExecute( ProxmoxJobTicket ticket, ReplicationState state )
        throws ActionException
    {
        String vmId = null;
        String vmUuid = null;
        String point = null;
        String nodeId = null;
        String recoveryPointDescription = null;

        // The target node comes from whichever replication job type the ticket carries; for any
        // other job type nodeId stays null.
        if ( ticket.getJob() instanceof VmReplicationJob )
        {
            VmReplicationJob replicate = ticket.getReplicationJob();
            nodeId = replicate.getTargetHostInfo().getNodeId();
        }
        else if ( ticket.getJob() instanceof BackupReplicationJob )
        {
            BackupReplicationJob replicateFromBackup = ticket.getReplicateFromBackupJob();
            nodeId = replicateFromBackup.getTargetHostInfo().getNodeId();
        }

        ProxmoxService service = ticket.getProxmoxTarget();

        switch( role )
        {
            case SAVEPOINT:
            {
                vmUuid = state.getTargetVm();
                vmId = ProxmoxIdentifierUtil.getVmId(vmUuid);
                // Only the UUID's hyphens are removed, since the prefix has none:
                // 123e4567-e89b-12d3-a456-426614174000 becomes
                // NKV_REC_123e4567e89b12d3a456426614174000, which is 40 characters.
                point = ("NKV_REC_" + UUID.randomUUID()).replaceAll("-", ""); // Mark REC - for target VM state replication job commands.
                
                // A snapshot time already stored in state is reused, so the description timestamp
                // matches across actions that share the state. A new time is taken and stored only
                // when none exists and a format is set; with neither, the description stays null.
                if (state.getCreatedSnapshotTime() != null)
                {
                    // Snapshot with considering date recovery point setting was already created before.
                    String timestamp = StringUtils.convertDatetimeToStringEnglish(state.getCreatedSnapshotTime(), ticket.getTimestampFormat());
                    recoveryPointDescription = StringUtils.recoveryPointDescription(timestamp);
                }
                else if ( ticket.getTimestampFormat() != null ) // Date format can be null.
                {
                    // New snapshot with considering date recovery point setting creation.
                    DateTime snapshotCreationTime = DateTime.now();
                    String timestamp = StringUtils.convertDatetimeToStringEnglish(snapshotCreationTime, ticket.getTimestampFormat());
                    recoveryPointDescription = StringUtils.recoveryPointDescription(timestamp);
                    state.setCreatedSnapshotTime(snapshotCreationTime);
                }
                
                break;
            }
            case ROLLBACK:
            {            
                // Unlike SAVEPOINT, the VM identifier is taken from the ticket, not from state.
                vmUuid = ticket.getTargetVm().getIdentifier();
                vmId = ProxmoxIdentifierUtil.getVmId(vmUuid);

                VirtualMachineConfig vmConfig = null;
                try
                {
                    // The config is read from the target node. Any failure here ends as
                    // INVALID_ARGUMENT, whether it is a non-numeric vmId in Long.parseLong, a
                    // service error or a missing config, because the catch below wraps the
                    // exception thrown inside the try.
                    GetVirtualMachineConfigResponse response = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(nodeId, Long.parseLong(vmId)));
                    if ( response == null || response.getVmConfig() == null )
                    {
                        throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
                    }
                    vmConfig = response.getVmConfig();
                }
                catch (Throwable t)
                {
                    throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, t);
                }
                
                // A rollback point is taken only on a stopped VM; a running VM raises VM_STATE,
                // which execute turns into an ict32 notification event.
                if (!Vm.isStopped(vmConfig.getStatus()))
                {
                    throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.VM_STATE);
                }
                
                point = ("NKV_RB_" + UUID.randomUUID()).replaceAll("-", ""); // Mark RB - for target VM state rollback job commands.
                
                // Same timestamp rule as SAVEPOINT, so whichever role runs first within one state
                // sets the time that the other reuses.
                if (state.getCreatedSnapshotTime() != null)
                {
                    // Snapshot with considering date recovery point setting was already created before.
                    String timestamp = StringUtils.convertDatetimeToStringEnglish(state.getCreatedSnapshotTime(), ticket.getTimestampFormat());
                    recoveryPointDescription = StringUtils.recoveryPointDescription(timestamp);
                }
                else if ( ticket.getTimestampFormat() != null ) // Date format can be null.
                {
                    // New snapshot with considering date recovery point setting creation.
                    DateTime snapshotCreationTime = DateTime.now();
                    String timestamp = StringUtils.convertDatetimeToStringEnglish(snapshotCreationTime, ticket.getTimestampFormat());
                    recoveryPointDescription = StringUtils.recoveryPointDescription(timestamp);
                    state.setCreatedSnapshotTime(snapshotCreationTime);
                }
                
                break;
            }
        }

        // Gson builds the JSON body for Vm.createVmSnapshot; node, vmid and snapname repeat the
        // arguments passed beside it.
        JsonObject vmSnapshotConfig = new JsonObject();
        vmSnapshotConfig.addProperty("node", nodeId);
        vmSnapshotConfig.addProperty("vmid", vmId);
        vmSnapshotConfig.addProperty("snapname", point);
        vmSnapshotConfig.addProperty("description", recoveryPointDescription);
        
        try
        {
            // A false result and any exception from the call both end as SNAPSHOT_CREATION_FAILED
            // thrown from the catch block, since that block also catches the exception raised for
            // a false result.
            boolean createVmSnapshotResult = Vm.createVmSnapshot(service, nodeId, vmId, vmSnapshotConfig.toString());
            if (!createVmSnapshotResult)
            {
                throw new ProxmoxActionException(
                    ProxmoxActionException.ProxmoxFailureReason.SNAPSHOT_CREATION_FAILED,
                    "createVmSnapshot API response failed."
                );
            }
        }
        catch (Throwable t)
        {
            throw new ProxmoxActionException(ProxmoxActionException.ProxmoxFailureReason.SNAPSHOT_CREATION_FAILED);
        }
        
        // The watchdog learns of the new snapshot under the VM identifier, with a target role
        // hint; commit and doCleanup later report its removal.
        ticket.getWatchdog().reportCreation(new ReportCreationRequest(
            Constants.TYPE.VM, vmUuid, Constants.TYPE.SNAPSHOT, point, RoleHint.target()
        ));
        
        // The name is recorded last, so doCleanup finds a point to delete only after creation
        // succeeded.
        switch( role )
        {
            case SAVEPOINT:
            {
                state.setRecoveryPoint(point);
                break;
            }
            case ROLLBACK:
            {
                state.setRollbackPoint(point);
                break;
            }
        }
    }

    /**
     * The casts throw ClassCastException unless given a Proxmox ticket and replication state. Only
     * VM_STATE failures get a notification event attached before the rethrow; other Proxmox
     * reasons pass on unchanged.
     */
    @Override
    public void execute( JobTicket ticket, ExecutionState<?> state ) 
        throws ActionException
    {
        try
        {
            doExecute((ProxmoxJobTicket)ticket, (ReplicationState)state);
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
            }
            
            throw ex;
        }
    }

    /**
     * On success the roles differ: the savepoint snapshot is kept on the VM as the recovery point,
     * while the rollback snapshot is deleted through doCleanup.
     */
    @Override
    public void commit( JobTicket ticket, ExecutionState<?> state )
        throws ActionException
    {
        switch ( role )
        {
            case SAVEPOINT:
            {
                String point = state.getRecoveryPoint();
                if( null != point )
                {
                    // The watchdog stops tracking the recovery point, but the snapshot is not
                    // deleted and its name stays in state.
                    ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(
                        Constants.TYPE.VM,
                        ((ReplicationState)state).getTargetVm(),
                        Constants.TYPE.SNAPSHOT,
                        point
                    ));
                }

                // This shift of current block size into previous happens only on a SAVEPOINT
                // commit, never on rollback or cleanup.
                state.setPreviousBlockSize(
                    state.getCurrentBlockSize()
                );
                
                break;
            }
            case ROLLBACK:
            {
                doCleanup((ProxmoxJobTicket)ticket, (ReplicationState)state);
                break;
            }
        }
    }
    
    /**
     * The role's point is cleared from state before deletion is tried, so a failed delete is not
     * retried by a later cleanup. Errors are logged at debug level and never propagate.
     */
    private void doCleanup( ProxmoxJobTicket ticket, ReplicationState state )
        throws ActionException
    {
        String snapshot = null;
        String nodeId = null;
       
        switch ( role )
        {
            case SAVEPOINT:
            {
                snapshot = state.getRecoveryPoint();
                state.setRecoveryPoint(null);
                
                break;
            }
            case ROLLBACK:
            {
                snapshot = state.getRollbackPoint();
                state.setRollbackPoint(null);
                
                break;
            }
        }

        if( null != snapshot )
        {
            try
            {
                boolean failback = false;
                
                // failback is read only for VM replication jobs and passed inverted as the last
                // deleteVmSnapshot argument, so backup replication always passes true.
                if ( ticket.getJob() instanceof VmReplicationJob )
                {   
                    VmReplicationJob replicate = ticket.getReplicationJob();
                    nodeId = replicate.getTargetHostInfo().getNodeId();
                    failback = replicate.isFailback();
                }
                else if ( ticket.getJob() instanceof BackupReplicationJob )
                {
                    BackupReplicationJob replicateFromBackup = ticket.getReplicateFromBackupJob();
                    nodeId = replicateFromBackup.getTargetHostInfo().getNodeId();
                }              

                ProxmoxService service = ticket.getProxmoxTarget();
                
                // The identifier stored in state is preferred; the ticket's target VM is used when
                // state holds none.
                String vmUuid = ( null != state.getTargetVm() ) ? state.getTargetVm() : ticket.getTargetVm().getIdentifier();
                String vmId = ProxmoxIdentifierUtil.getVmId(vmUuid);
                service.deleteVmSnapshot(nodeId, vmId, snapshot, !failback);
                
                ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(
                    Constants.TYPE.VM, vmUuid, Constants.TYPE.SNAPSHOT, snapshot
                ));
            }
            catch( Exception ex )
            {
                PluginInfoService.getService().debug( 
                    PluginInfoService.Component.PROXMOX, ex
                );
            }
        }
    }
    
    /**
     * Runs the same deletion that a ROLLBACK commit runs, but for either role, so a SAVEPOINT
     * cleanup deletes the recovery point snapshot.
     */
    @Override
    public void cleanup( JobTicket ticket, 
        ExecutionState<?> state ) 
        throws ActionException
    {
        doCleanup((ProxmoxJobTicket)ticket, (ReplicationState)state);
    }
}
