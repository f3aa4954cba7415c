/*
 * Takes a VMware snapshot on a replica VM in one of two roles, then either keeps it or deletes it.
 * In the savepoint role the snapshot goes on the replica VM recorded in the replication state, and
 * its name is stored as the recovery point. In the rollback role it goes on the job's target VM,
 * which must be powered off, and both its name and its managed object id are stored. Each created
 * snapshot is reported to the ticket's watchdog. On commit the savepoint report is withdrawn and
 * the rollback snapshot is deleted, while cleanup deletes the snapshot in either role. VMware
 * failures are turned into notification events before being rethrown.
 */
package com.ralvidex.nbr.controller.vmware.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.vmware.utils.Snapshot;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineSnapshotTree;

import org.joda.time.DateTime;

public class CreateSavepointAction extends ActionBase
{
    
    /**
     * Chooses where the snapshot is taken and how it is named, and decides whether commit keeps it
     * (SAVEPOINT) or deletes it (ROLLBACK).
     */
    public enum POINT_ROLE
    {
        SAVEPOINT,
        ROLLBACK;    
    }
    
    /**
     * Set once in the constructor; execute, commit and cleanup all branch on it, so they act on
     * the snapshot of the same role.
     */
    private POINT_ROLE role;
    
    public CreateSavepointAction(POINT_ROLE role)
    {
        this.role = role;
    }

    /**
     * Builds the snapshot name and description, creates the snapshot and reports it to the
     * watchdog, and only then writes the name into the state, so a failing create leaves the state
     * fields unchanged.
     */
    public void doExecute(VmwareJobTicket ticket, ReplicationState state) throws ActionException
    {
        String vmMor = null;
        String point = null;
        String recoveryPointDescription = null;
        
        switch (this.role)
        {
            case SAVEPOINT:
                vmMor = state.getTargetVmMor();

                // A recorded creation time means the state already fixed a snapshot time, so its
                // stored recovery point name is reused and only the description is rebuilt from
                // that time.
                if (state.getCreatedSnapshotTime() != null)
                {
                    point = state.getRecoveryPoint();
                    final String timestamp = StringUtils.convertDatetimeToStringEnglish(state.getCreatedSnapshotTime(), ticket.getTimestampFormat());
                    recoveryPointDescription = StringUtils.recoveryPointDescription(timestamp);
                }
                else if (ticket.getTimestampFormat() != null)
                {
                    // With no recorded time the current time feeds both the description and the
                    // name; if the ticket also has no timestamp format, both stay null.
                    final DateTime snapshotCreationTime = DateTime.now();
                    final String timestamp = StringUtils.convertDatetimeToStringEnglish(snapshotCreationTime, ticket.getTimestampFormat());
                    recoveryPointDescription = StringUtils.recoveryPointDescription(timestamp);
                    point = StringUtils.generateRecoveryPointName(snapshotCreationTime, ticket.getTimestampFormat());
                }
                break;
            case ROLLBACK:
                // Plain replication and replication from backup keep the target VM in different
                // job objects, so the identifier is read from whichever job type the ticket
                // carries.
                if (ticket.getJob() instanceof BackupReplicationJob)
                {
                    vmMor = ticket.getReplicateFromBackupJob().getTargetVm().getIdentifier();
                }
                else
                {
                    vmMor = ticket.getReplicateJob().getTargetVm().getIdentifier();
                }

                VmwareService service = ticket.getVmwareTarget();
                // Rollback snapshots are only taken on a powered-off VM; otherwise a VM_STATE
                // failure is thrown before anything is created, and execute maps it to its own
                // event.
                if (Vm.newObject(vmMor, service).getRuntime().getPowerState() != VirtualMachinePowerState.POWERED_OFF)
                {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VM_STATE);
                }

                if (state.getCreatedSnapshotTime() != null)
                {
                    final String timestamp = StringUtils.convertDatetimeToStringEnglish(state.getCreatedSnapshotTime(), ticket.getTimestampFormat());
                    recoveryPointDescription = StringUtils.recoveryPointDescription(timestamp);
                    // Unlike the savepoint role, the rollback name is derived from the formatted
                    // timestamp instead of being read from the state.
                    point = StringUtils.rollbackPointName(timestamp);
                }
                else if (ticket.getTimestampFormat() != null)
                {
                    final DateTime snapshotCreationTime = DateTime.now();
                    final String timestamp = StringUtils.convertDatetimeToStringEnglish(snapshotCreationTime, ticket.getTimestampFormat());
                    recoveryPointDescription = StringUtils.recoveryPointDescription(timestamp);
                    point = StringUtils.rollbackPointName(timestamp);
                }
                break;
            default:
                break;
        }

        VmwareService service = ticket.getVmwareTarget();
        // The returned reference is kept because the rollback role stores its value so that
        // cleanup can delete the snapshot directly.
        ManagedObjectReference savepoint = Snapshot.create(Vm.newObject(vmMor, service), point, recoveryPointDescription, false, service, ticket.getStopToken(), ticket.shouldSkipVmwareToolsOutdatedChecking(), ticket, true);
        
        // Registers the new snapshot under its VM with the watchdog, tagged with the target role,
        // as an object created by this job.
        ticket.getWatchdog().reportCreation(
            new ReportCreationRequest(Constants.TYPE.VM, vmMor, Constants.TYPE.SNAPSHOT, point, RoleHint.target())
        );
        
        switch(this.role)
        {
            case SAVEPOINT:
                state.setRecoveryPoint(point);
                break;
            case ROLLBACK:
                // Stores both the managed object id, which is used for deletion, and the name,
                // which is used for the watchdog report and notifications.
                state.setRestorePointMor(savepoint.getValue());
                state.setRollbackPoint(point);
                break;
            default:
                break;
        }
    }

    /**
     * Runs doExecute and, for the listed VMware reasons, attaches a notification event to the
     * exception; other reasons and plain ActionExceptions pass through without one.
     */
    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        try
        {
            doExecute((VmwareJobTicket)ticket, (ReplicationState)state);
        }
        catch (VmwareActionException ex)
        {
            switch (ex.getVmwareReason())
            {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, new Hint[] {
                        RoleHint.target()
                    }));
                    break;
                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex, new Hint[] {
                        RoleHint.target()
                    }));
                    break;
                case TOO_MANY_SNAPSHOT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.joex15, ex, new Hint[]{}));
                    break;
                case INDEPENDENT_DISK_FAILURE:
                    // The hint of an independent-disk failure must be a StringHint, because its
                    // text is cast out and passed into the localized reason.
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error19, ex, new Hint[] {
                        LocalizedStringHint.of("notification.error19.reason.independent.disk.failure", ((StringHint)ex.getHint()).getText())
                    }));
                    break;
                case VM_STATE:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.ict32, ex, new Hint[] {}));
                    break;
                case MIGRATION_TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error385, ex, new Hint[] {
                        LocalizedStringHint.of("notification.reason.vmware.migration.vm")
                    }));
                    // Only a migration timeout is also flagged critical.
                    ex.setCritical(true);
                    break;
            }
            
            // The exception is rethrown in every case, so attaching an event never hides the
            // failure.
            throw ex;
        }
    }

    @Override
    public void commit(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        switch (this.role)
        {
            case SAVEPOINT:
                String point = state.getRecoveryPoint();
                if (null != point)
                {
                    // Withdraws the watchdog record made in doExecute; no snapshot is deleted
                    // here, so the recovery point stays on the VM.
                    ticket.getWatchdog().reportRemoval(
                        new ReportRemovalRequest(
                            Constants.TYPE.VM,
                            ((ReplicationState)state).getTargetVmMor(),
                            Constants.TYPE.SNAPSHOT,
                            point
                        )
                    );
                }
                
                // Once the savepoint is committed, the current block size becomes the previous
                // block size.
                state.setPreviousBlockSize(state.getCurrentBlockSize());
                break;
            case ROLLBACK:
                // A committed rollback snapshot is no longer needed and goes through the same
                // removal as cleanup.
                doCleanup((VmwareJobTicket)ticket, (ReplicationState)state);
                break;
            default:
                break;
        }
    }
    
    /**
     * Deletes the snapshot this action created and clears its references in the state. Removal
     * errors are logged and posted as notifications instead of being thrown, so cleanup does not
     * fail on them.
     */
    private void doCleanup(VmwareJobTicket ticket, ReplicationState state) throws ActionException
    {
        VmwareService service = ticket.getVmwareTarget();

        String vm = null;
        String point = null;
        ManagedObjectReference savepoint = null;
        
        switch(this.role)
        {
            case SAVEPOINT:
                vm = state.getTargetVmMor();
                point = state.getRecoveryPoint();
                // The savepoint role stores only the name, so the snapshot is looked up by name on
                // the replica VM. It is used only when the lookup returns a node with both an id
                // and a snapshot reference.
                VirtualMachineSnapshotTree found = Vm.findSnapshot(vm, point, service);
                if (null != found && null != found.id && null != found.snapshot)
                {
                    savepoint = found.snapshot;
                }                
                // The recovery point is cleared even when no matching snapshot was found.
                state.setRecoveryPoint(null);
                break;
            case ROLLBACK:
                if (ticket.getJob() instanceof BackupReplicationJob)
                {
                    vm = ticket.getReplicateFromBackupJob().getTargetVm().getIdentifier();
                }
                else
                {
                    vm = ticket.getReplicateJob().getTargetVm().getIdentifier();
                }
                point =  state.getRollbackPoint();
                // Rebuilds the reference from the stored id. Both state fields are cleared before
                // the removal attempt, so a failed removal is not retried from this state.
                savepoint = Snapshot.newMor(state.getRestorePointMor());
                state.setRollbackPoint(null);
                state.setRestorePointMor(null);  
                break;
            default:
                break;
        }
        
        
        // Nothing is removed unless both a name and a reference are known, for example when
        // execute failed before storing them.
        if (point != null && null != savepoint)
        {
            try
            {
                Snapshot.remove(savepoint, service, null);
                // The watchdog report follows the delete, so it is skipped when removal throws.
                ticket.getWatchdog()
                    .reportRemoval(
                        new ReportRemovalRequest(
                            Constants.TYPE.VM,
                            vm,
                            Constants.TYPE.SNAPSHOT,
                            point
                        )
                    );
            }
            catch (ActionException ex)
            {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, ex);
                // A timeout posts one notification and every other failure posts another, and both
                // name the snapshot.
                if (ex instanceof VmwareActionException && ((VmwareActionException) ex).getVmwareReason().equals(VmwareActionException.VmwareFailureReason.TIMEOUT))
                {
                    ticket.getEvent().create(NotificationService.ID.error20, new Hint[] {
                        StringHint.of(point)
                    }).post();
                }
                else
                {
                    ticket.getEvent().create(NotificationService.ID.error34, new Hint[] {
                        StringHint.of(point)
                    }).post();
                }
            }
        }
    }
    
    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException
    {
        doCleanup((VmwareJobTicket)ticket, (ReplicationState)state);
    }
}
