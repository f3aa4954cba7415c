/*
 * Creates and removes VMware virtual machine snapshots as asynchronous vSphere tasks. Each
 * operation defines an anonymous VmwareTask with three parts: its action starts the server task,
 * its checkException adds snapshot-specific faults to those the base class accepts, and, for
 * creation, its translateException maps vSphere faults to ActionException reasons. execute then
 * runs the task against the given service and stop token. newMor and newObject only wrap a
 * snapshot ID string in a typed reference or snapshot object.
 */
package com.ralvidex.nbr.controller.physical.utils;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.physical.execution.VmwareActionException;
import com.vmware.vim25.ApplicationQuiesceFault;
import com.vmware.vim25.FilesystemQuiesceFault;
import com.vmware.vim25.GenericVmConfigFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MultipleSnapshotsNotSupported;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.SnapshotLocked;
import com.vmware.vim25.SnapshotNoChange;
import com.vmware.vim25.TooManySnapshotLevels;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.rmi.RemoteException;

public class VmwareSnapshot {
    /**
     * Three minutes in milliseconds (180000), passed to setActionRetryInterval for snapshot
     * creation.
     */
    private static final int CREATE_SNAPSHOT_ACTION_INTERVAL = 3 * 60 * 1000;

    private static final String SNAPSHOT_MOREF_TYPE = "VirtualMachineSnapshot";

    public static ManagedObjectReference newMor(String snapshotMor) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(SNAPSHOT_MOREF_TYPE);
        mor.setValue(snapshotMor);
        return mor;
    }

    public static VirtualMachineSnapshot newObject(String snapshotMor, VmwareService service) throws ActionException {
        return new VirtualMachineSnapshot(service.getServerConnection(), newMor(snapshotMor));
    }

    public static ManagedObjectReference create(final VirtualMachine vm, final String snapshotName,
                                                final String snapshotDescription, final boolean doQuiescing,
                                                VmwareService service, IStopToken stopToken, boolean shouldSkipVmwareToolsOudatedChecking) throws ActionException {
        if (doQuiescing) {
            // Any request to quiesce is refused here with the hint "encrypted", so creation only
            // proceeds with doQuiescing false.
            throw new ActionException(ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED).setHint("encrypted");
        }

        if (doQuiescing && VirtualMachinePowerState.POWERED_ON.equals(vm.getRuntime().getPowerState())) {
            final VirtualMachineToolsStatus vmwareToolsStatus = vm.getGuest().getToolsStatus();
            switch (vmwareToolsStatus) {
                case TOOLS_NOT_INSTALLED:
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.TOOLS_NOT_INSTALLED);
                case TOOLS_NOT_RUNNING:
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.TOOLS_NOT_RUNNING);
                case TOOLS_OLD:
                    if (!shouldSkipVmwareToolsOudatedChecking) {
                        throw new VmwareActionException(VmwareActionException.VmwareFailureReason.TOOLS_OUT_UPDATE);
                    }
                    break;
                default:
                    break;
            }
        }

        // The name is escaped before it is sent; the description goes through as given.
        final String escapedName = VmwareStringUtils.escapeUrlChars(snapshotName);
        VmwareTask task = new VmwareTask("CreateSnapshot") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                // The third argument, false, asks vSphere not to include the VM's memory state in
                // the snapshot.
                return vm.createSnapshot_Task(
                        escapedName, snapshotDescription, false, doQuiescing
                );
            }

            @Override
            protected boolean checkException(Throwable th) {
                // Returns true for these four snapshot faults in addition to whatever the base
                // check accepts.
                return th instanceof MultipleSnapshotsNotSupported ||
                        th instanceof SnapshotLocked ||
                        th instanceof TooManySnapshotLevels ||
                        th instanceof SnapshotNoChange ||
                        super.checkException(th);
            }

            @Override
            protected ActionException translateException(Throwable th, String defaultMessage) {
                // Maps vSphere faults to failure reasons. For example, a NotSupported fault
                // becomes NOT_SUPPORTED when quiescing was not requested. Faults not listed fall
                // through to the base translation with the default message.
                if (th instanceof NotSupported) {
                    return new ActionException(
                            doQuiescing ? ActionException.FailureReason.OS_QUIESCING_NOT_SUPPORTED : ActionException.FailureReason.NOT_SUPPORTED,
                            th
                    );
                }
                if (th instanceof ApplicationQuiesceFault) {
                    return new ActionException(ActionException.FailureReason.OS_QUIESCING_FAILED, th);
                }
                if (th instanceof FilesystemQuiesceFault) {
                    return new ActionException(ActionException.FailureReason.VSS_SERVICE_UNAVAILABLE);
                }
                if (th instanceof ToolsUnavailable) {
                    return new VmwareActionException(VmwareActionException.VmwareFailureReason.TOOLS_NOT_INSTALLED);
                }
                if (th instanceof TooManySnapshotLevels) {
                    return new VmwareActionException(VmwareActionException.VmwareFailureReason.TOO_MANY_SNAPSHOT);
                }
                if (th instanceof GenericVmConfigFault) {
                    return doQuiescing
                            ? new ActionException(ActionException.FailureReason.OS_QUIESCING_FAILED, th)
                            : new VmwareActionException(VmwareActionException.VmwareFailureReason.VM_CONFIG);
                }
                return super.translateException(th, defaultMessage);
            }
        }.setActionRetryInterval(CREATE_SNAPSHOT_ACTION_INTERVAL);
        // execute returns the task result as Object; for snapshot creation it is cast to the new
        // snapshot's reference.
        ManagedObjectReference snapshotMor = (ManagedObjectReference) task.execute(service, stopToken);
        // A task that completes with no result is treated as an internal error rather than
        // returned as null.
        if (null == snapshotMor) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        return snapshotMor;
    }

    public static void remove(final ManagedObjectReference snapshotMor, VmwareService vmwareService, IStopToken stopToken) throws ActionException {
        final VirtualMachineSnapshot snapshot = new VirtualMachineSnapshot(
                vmwareService.getServiceInstance().getServerConnection(), snapshotMor
        );
        new VmwareTask("RemoveSnapshot") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                // The false argument keeps the snapshot's children: only this snapshot is removed.
                return snapshot.removeSnapshot_Task(false);
            }

            @Override
            protected boolean checkException(Throwable th) {
                // SnapshotLocked is accepted alongside the base class's faults. No
                // translateException override exists here, so every fault uses the base mapping.
                return th instanceof SnapshotLocked || super.checkException(th);
            }
        }.execute(vmwareService, stopToken);
    }
}
