/*
 * Creates and removes virtual machine snapshots through vSphere tasks. create checks guest tools
 * when quiescing a powered-on VM, optionally waits out any running or queued migration while
 * posting a notification, then runs createSnapshot_Task through an anonymous Task subclass and
 * returns the new snapshot's reference. remove runs removeSnapshot_Task the same way. In both,
 * checkException widens the faults the base Task accepts, and in create translateException maps
 * vSphere faults to ActionException reasons. newMor and newObject rebuild snapshot references from
 * stored id strings.
 */
package com.ralvidex.nbr.controller.vmware.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException.VmwareFailureReason;
import com.vmware.vim25.ApplicationQuiesceFault;
import com.vmware.vim25.FilesystemQuiesceFault;
import com.vmware.vim25.GenericVmConfigFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MemorySnapshotOnIndependentDisk;
import com.vmware.vim25.MultipleSnapshotsNotSupported;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.SnapshotLocked;
import com.vmware.vim25.SnapshotNoChange;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.TooManySnapshotLevels;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.rmi.RemoteException;

public class Snapshot {
    // 3 min
    private static final int CREATE_SNAPSHOT_ACTION_INTERVAL = 180 * 1000;
    private static final int CHECK_MIGRATION_ACTION_INTERVAL = 180 * 1000;  // 3 min
    private static final int LIMIT_MIGRATION_ACTION_INTERVAL = 60 * 60 * 1000;  // 60 min
    private static final String SNAPSHOT_MOREF_TYPE = "VirtualMachineSnapshot";

    /**
     * Only sets the type and value; no server call is made.
     */
    public static ManagedObjectReference newMor(String snapshotMor) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(SNAPSHOT_MOREF_TYPE);
        mor.setValue(snapshotMor);
        return mor;
    }

    public static VirtualMachineSnapshot newObject(String snapshotMor, VmwareService service) throws ActionException {
        return new VirtualMachineSnapshot(service.getServerConnection(), newMor(snapshotMor));
    }

    /**
     * Returns the reference of the created snapshot. Throws ActionException for a failed tools
     * check, a migration timeout, a stop request, an interrupt, a translated task fault or a null
     * task result.
     */
    public static ManagedObjectReference create(VirtualMachine vm, String snapshotName, String snapshotDescription,
                                                boolean doQuiescing, VmwareService service, IStopToken stopToken,
                                                boolean shouldSkipVmwareToolsOudatedChecking, JobTicket ticket,
                                                boolean checkMigrationTask)
                                            throws ActionException {
        // Tools are checked only for a powered-on VM with quiescing requested; other tools states,
        // and TOOLS_OLD when shouldSkipVmwareToolsOudatedChecking is true, fall out of the switch
        // and continue.
        if (doQuiescing
                && VirtualMachinePowerState.POWERED_ON.equals(vm.getRuntime().getPowerState())) {
            switch (vm.getGuest().getToolsStatus()) {
                case TOOLS_NOT_INSTALLED:
                    throw new VmwareActionException(VmwareFailureReason.TOOLS_NOT_INSTALLED);
                case TOOLS_NOT_RUNNING:
                    throw new VmwareActionException(VmwareFailureReason.TOOLS_NOT_RUNNING);
                case TOOLS_OLD:
                    if (!shouldSkipVmwareToolsOudatedChecking) {
                        throw new VmwareActionException(VmwareFailureReason.TOOLS_OUT_UPDATE);
                    }
            }
        }
        long start = System.currentTimeMillis();
        PluginEventHolder event = null;
        // Polls every 3 minutes while a migration is listed in recent tasks; with
        // checkMigrationTask false the loop body never runs.
        while (hasMigrateTask(vm.getRecentTasks()) && checkMigrationTask) {
            try {
                // The notification is created and posted once, on the first pass, not on every
                // poll.
                if (event == null) {
                    event = ticket.getEvent()
                            .create(NotificationService.ID.error384, new Hint[] {LocalizedStringHint.of("notification.reason.vmware.migration.vm")});
                    event.post();
                }
                // The limit is tested before each sleep, and polls happen at about 0, 3, 6 ...
                // minutes. The first pass past 60 minutes, around 63 minutes, throws
                // MIGRATION_TIMEOUT.
                if (System.currentTimeMillis() - start > LIMIT_MIGRATION_ACTION_INTERVAL) {
                    throw new VmwareActionException(VmwareFailureReason.MIGRATION_TIMEOUT);
                }
                if (null != stopToken && stopToken.getStopFlag()) {
                    throw new StoppedActionException();
                }
                Thread.sleep(CHECK_MIGRATION_ACTION_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ActionException(FailureReason.INTERNAL_ERROR, e);
            }
        }
        // Dismissed only when a wait actually posted it.
        if (event != null) {
            event.dismiss();
        }
        // Percent-encodes '/', '\' and '%' in the name, so "daily/full" becomes "daily%2ffull";
        // the description is passed unchanged.
        final String escapedName = StringUtils.escapeUrlChars(snapshotName);
        Task task = new Task("CreateSnapshot") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                // The third argument false asks for no memory state in the snapshot; the fourth
                // requests guest quiescing.
                return vm.createSnapshot_Task(escapedName, snapshotDescription, false, doQuiescing);
            }

            @Override
            protected boolean checkException(Throwable th) {
                // Adds snapshot-specific faults to those the base Task accepts.
                return th instanceof MultipleSnapshotsNotSupported
                        || th instanceof SnapshotLocked
                        || th instanceof TooManySnapshotLevels
                        || th instanceof SnapshotNoChange
                        || super.checkException(th);
            }

            @Override
            protected ActionException translateException(Throwable th, String message) {
                // NotSupported is reported as a quiescing problem only when quiescing was
                // requested.
                if (th instanceof NotSupported) {
                    return new ActionException(
                            doQuiescing ? FailureReason.OS_QUIESCING_NOT_SUPPORTED : FailureReason.NOT_SUPPORTED,
                            message,
                            th
                    );
                } else if (th instanceof ApplicationQuiesceFault) {
                    return new ActionException(FailureReason.OS_QUIESCING_FAILED, th);
                } else if (th instanceof FilesystemQuiesceFault) {
                    return new ActionException(FailureReason.VSS_SERVICE_UNAVAILABLE);
                } else if (th instanceof ToolsUnavailable) {
                    return new VmwareActionException(VmwareFailureReason.TOOLS_NOT_INSTALLED);
                } else if (th instanceof TooManySnapshotLevels) {
                    return new VmwareActionException(VmwareFailureReason.TOO_MANY_SNAPSHOT);
                } else if (th instanceof GenericVmConfigFault) {
                    // This fault means failed quiescing when quiescing was requested, and a VM
                    // configuration problem otherwise.
                    return doQuiescing
                            ? new ActionException(FailureReason.OS_QUIESCING_FAILED, th)
                            : new VmwareActionException(VmwareFailureReason.VM_CONFIG);
                } else if (th instanceof MemorySnapshotOnIndependentDisk) {
                    // Re-reads the power state at failure time and passes it as a plain-text hint;
                    // SUSPENDED and any other state give "suspended".
                    StringHint vmPowerStateHint = null;
                    switch (vm.getRuntime().getPowerState()) {
                        case POWERED_OFF:
                            vmPowerStateHint = StringHint.of("power off");
                            break;
                        case POWERED_ON:
                            vmPowerStateHint = StringHint.of("power on");
                            break;
                        case SUSPENDED:
                        default:
                            vmPowerStateHint = StringHint.of("suspended");
                            break;
                    }
                    return new VmwareActionException(VmwareFailureReason.INDEPENDENT_DISK_FAILURE)
                            .setHint(vmPowerStateHint);
                }
                // Faults not matched above keep the base Task's translation.
                return super.translateException(th, message);
            }
        };
        // The task result is cast to the snapshot reference, and a null result is reported as an
        // internal error.
        ManagedObjectReference snapshotMor = (ManagedObjectReference) task
                .setActionRetryInterval(CREATE_SNAPSHOT_ACTION_INTERVAL)
                .execute(service, stopToken);
        if (null == snapshotMor) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        return snapshotMor;
    }

    /**
     * Removes one snapshot: removeSnapshot_Task(false) keeps its child snapshots. A locked
     * snapshot is added to the faults the base Task accepts, and the base translation is kept.
     */
    public static void remove(ManagedObjectReference snapshotMor, final VmwareService service, IStopToken stopToken) throws ActionException {
        final VirtualMachineSnapshot snapshot = new VirtualMachineSnapshot(
                service.getServiceInstance().getServerConnection(),
                snapshotMor
        );
        new Task("RemoveSnapshot") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return snapshot.removeSnapshot_Task(false);
            }

            @Override
            protected boolean checkException(Throwable th) {
                return th instanceof SnapshotLocked
                        || super.checkException(th);
            }
        }.execute(service, stopToken);
    }

    /**
     * Returns true as soon as any recent task is a MigrateVM_Task or RelocateVM_Task that is
     * running or queued. Tasks with no info are skipped, and an empty array gives false. A
     * RemoteException while reading any task info is reported as RESOURCE_BUSY.
     */
    private static boolean hasMigrateTask(com.vmware.vim25.mo.Task[] tasks) throws VmwareActionException {
        for (com.vmware.vim25.mo.Task task : tasks) {
            try {
                TaskInfo taskInfo = task.getTaskInfo();
                if (taskInfo != null
                        && ("MigrateVM_Task".equals(taskInfo.getName()) || "RelocateVM_Task".equals(taskInfo.getName()))
                        && (TaskInfoState.RUNNING.equals(taskInfo.getState()) || TaskInfoState.QUEUED.equals(taskInfo.getState()))) {
                    return true;
                }
            } catch (RemoteException e) {
                throw new VmwareActionException(VmwareFailureReason.RESOURCE_BUSY);
            }
        }
        return false;
    }
}
