/*
 * Creates and removes virtual machine snapshots through the vSphere API. Each operation is an
 * anonymous subclass of the Task helper whose action starts the server task and whose
 * execute(service, stopToken) runs it. The subclasses widen checkException with snapshot-specific
 * fault types. The create task also maps server faults to ActionException failure reasons in
 * translateException. Before creating a quiesced snapshot, create checks the VMware Tools state,
 * and it treats a null result from execute as an internal error.
 */
package com.ralvidex.nbr.controller.vcloud.utils;

import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException.VcloudFailureReason;
import com.vmware.vim25.ApplicationQuiesceFault;
import com.vmware.vim25.FilesystemQuiesceFault;
import com.vmware.vim25.GenericVmConfigFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MemorySnapshotOnIndependentDisk;
import com.vmware.vim25.MultipleSnapshotsNotSupported;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.SnapshotLocked;
import com.vmware.vim25.SnapshotNoChange;
import com.vmware.vim25.TooManySnapshotLevels;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.rmi.RemoteException;

public class Snapshot {

    private static final String SNAPSHOT_MOREF_TYPE = "VirtualMachineSnapshot";

    /**
     * Passed to setActionRetryInterval for the create task only; the remove task keeps the Task
     * default.
     */
    private static final int CREATE_SNAPSHOT_ACTION_INTERVAL = 180000;

    /**
     * Builds a reference typed as VirtualMachineSnapshot around the given value and makes no
     * server call.
     */
    public static ManagedObjectReference newMor(String mor) {
        ManagedObjectReference snapshotMor = new ManagedObjectReference();
        snapshotMor.setType(SNAPSHOT_MOREF_TYPE);
        snapshotMor.setValue(mor);
        return snapshotMor;
    }

    /**
     * Binds the reference to the service's server connection without reading anything from the
     * server.
     */
    public static VirtualMachineSnapshot newObject(String mor, final VcloudService service) throws ActionException {
        return new VirtualMachineSnapshot(service.getServerConnection(), newMor(mor));
    }

    /**
     * Creates a snapshot of the VM.
     */
    public static ManagedObjectReference create(final VirtualMachine vm, String name, final String description, final boolean doQuiescing, VcloudService service, IStopToken stopToken,
                                                final boolean shouldSkipVmwareToolsOudatedChecking)
            throws ActionException {

        // The Tools check runs only when quiescing is requested and the VM is powered on. In any
        // other case the snapshot is attempted whatever the Tools state is.
        if (doQuiescing && VirtualMachinePowerState.POWERED_ON.equals(vm.getRuntime().getPowerState())) {
            switch (vm.getGuest().getToolsStatus()) {
                case TOOLS_NOT_INSTALLED:
                    throw new VcloudActionException(VcloudFailureReason.TOOLS_NOT_INSTALLED);
                case TOOLS_NOT_RUNNING:
                    throw new VcloudActionException(VcloudFailureReason.TOOLS_NOT_RUNNING);
                case TOOLS_OLD:
                    // When the skip flag is true, control falls through into default and breaks,
                    // so outdated Tools are accepted.
                    if (!shouldSkipVmwareToolsOudatedChecking)
                        throw new VcloudActionException(VcloudFailureReason.TOOLS_OUT_UPDATE);

                default:
                    break;
            }
        }

        // The name is escaped before it is sent, so "a/b%" becomes "a%2fb%25".
        String snapshotName = StringUtils.escapeUrlChars(name);

        ManagedObjectReference snapshotMor = (ManagedObjectReference) new Task("CreateSnapshot") {
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                // The third argument false asks for no memory snapshot, and the fourth asks for
                // guest quiescing only when doQuiescing is set.
                return vm.createSnapshot_Task(snapshotName, description, false, doQuiescing);
            }

            protected boolean checkException(Throwable ex) {
                // Adds the lock, nesting-depth, no-change and multiple-snapshot faults to whatever
                // the base checkException already accepts.
                return ex instanceof MultipleSnapshotsNotSupported || ex instanceof SnapshotLocked
                        || ex instanceof TooManySnapshotLevels || ex instanceof SnapshotNoChange || super.checkException(ex);
            }

            protected ActionException translateException(Throwable ex, String nativeMsg) {
                // The same NotSupported fault is reported as a quiescing limitation when quiescing
                // was requested, and as a plain unsupported operation otherwise.
                if (ex instanceof NotSupported) {
                    return new ActionException(doQuiescing ? FailureReason.OS_QUIESCING_NOT_SUPPORTED : FailureReason.NOT_SUPPORTED, ex);
                }
                if (ex instanceof ApplicationQuiesceFault) {
                    return new ActionException(FailureReason.OS_QUIESCING_FAILED, ex);
                }
                if (ex instanceof FilesystemQuiesceFault) {
                    return new ActionException(FailureReason.VSS_SERVICE_UNAVAILABLE);
                }
                if (ex instanceof ToolsUnavailable) {
                    return new VcloudActionException(VcloudFailureReason.TOOLS_NOT_INSTALLED);
                }
                if (ex instanceof TooManySnapshotLevels) {
                    return new VcloudActionException(VcloudFailureReason.TOO_MANY_SNAPSHOT);
                }
                if (ex instanceof GenericVmConfigFault) {
                    // A generic VM config fault is treated as a quiescing failure when quiescing
                    // was requested, and as a VM configuration failure otherwise.
                    return doQuiescing ? new ActionException(FailureReason.OS_QUIESCING_FAILED, ex) : new VcloudActionException(VcloudFailureReason.VM_CONFIG);
                }
                if (ex instanceof MemorySnapshotOnIndependentDisk) {
                    StringHint vmPowerStateHint = null;
                    // Reads the power state again at failure time to build the hint. Any state
                    // other than powered off or on, such as suspended, gets "suspended".
                    switch (vm.getRuntime().getPowerState()) {
                        case POWERED_OFF:
                            vmPowerStateHint = StringHint.of("power off");
                            break;
                        case POWERED_ON:
                            vmPowerStateHint = StringHint.of("power on");
                            break;
                        default:
                            vmPowerStateHint = StringHint.of("suspended");
                            break;
                    }
                    return (new VcloudActionException(VcloudFailureReason.INDEPENDENT_DISK_FAILURE)).setHint(vmPowerStateHint);
                }

                // Faults not matched above are left to the base class mapping.
                return super.translateException(ex, nativeMsg);
            }
        }.setActionRetryInterval(CREATE_SNAPSHOT_ACTION_INTERVAL).execute(service, stopToken);

        // The execute result is cast to a reference, and a null result becomes INTERNAL_ERROR so
        // callers always get a non-null reference or an exception.
        if (null == snapshotMor) {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
        return snapshotMor;
    }

    public static void remove(ManagedObjectReference snapshotMor, VcloudService service, IStopToken stopToken) throws ActionException {
        // Takes the connection through the service instance, whereas newObject uses
        // service.getServerConnection().
        final VirtualMachineSnapshot snapshot = new VirtualMachineSnapshot(service.getServiceInstance().getServerConnection(), snapshotMor);
        new Task("RemoveSnapshot") {
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                // Keep child snapshots
                return snapshot.removeSnapshot_Task(false);
            }

            protected boolean checkException(Throwable ex) {
                // Adds SnapshotLocked to the faults the base checkException accepts; no custom
                // translation is done here.
                return (ex instanceof SnapshotLocked) || super.checkException(ex);
            }
        }.execute(service, stopToken);
    }
}
