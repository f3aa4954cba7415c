package com.ralvidex.nbr.controller.vcloud.utils;

import com.company.product.api.plugin.plugins.vmware.job.backup.StorageSnapshotInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import java.util.Collection;
import java.util.HashMap;

/**
 * The vSphere VMs behind a vCloud: the VMware part's VM helper, whose failures the vCloud actions
 * see as VcloudActionExceptions, and the two forms that only vCloud callers use.
 */
public class Vm extends com.ralvidex.nbr.controller.vmware.utils.Vm {

    public static void destroy(String vmMor, VcloudService service, IStopToken stopToken) throws ActionException {
        try {
            com.ralvidex.nbr.controller.vmware.utils.Vm.destroy(vmMor, service, stopToken);
        } catch (VmwareActionException ex) {
            throw Task.translateVcloudException(ex);
        }
    }

    /**
     * The management calls treat a snapshot that cannot be read like one not found: null.
     */
    public static VirtualMachineSnapshotTree findSnapshot(String vmMor, String snapshotName,
            VcloudService service) {
        try {
            return com.ralvidex.nbr.controller.vmware.utils.Vm.findSnapshot(vmMor, snapshotName, service);
        } catch (ActionException ex) {
            return null;
        }
    }

    public static void revert(String vmMor, String snapshotName, VcloudService service, IStopToken stopToken)
            throws ActionException {
        try {
            com.ralvidex.nbr.controller.vmware.utils.Vm.revert(vmMor, snapshotName, service, stopToken);
        } catch (VmwareActionException ex) {
            throw Task.translateVcloudException(ex);
        }
    }

    public static boolean requiresSan(String vmMor, Collection<String> datastores, boolean sanOnly,
            VcloudService service) throws ActionException {
        try {
            return com.ralvidex.nbr.controller.vmware.utils.Vm.requiresSan(vmMor, datastores, sanOnly, service);
        } catch (VmwareActionException ex) {
            throw Task.translateVcloudException(ex);
        }
    }

    public static boolean powerOn(VirtualMachine vm, VcloudService service, IStopToken stopToken) throws ActionException {
        try {
            return com.ralvidex.nbr.controller.vmware.utils.Vm.powerOn(vm, service, stopToken);
        } catch (VmwareActionException ex) {
            throw Task.translateVcloudException(ex);
        }
    }

    public static boolean powerOff(ManagedObjectReference vmMor, boolean fast, VcloudService service, IStopToken stopToken) throws ActionException {
        try {
            return com.ralvidex.nbr.controller.vmware.utils.Vm.powerOff(vmMor, fast, service, stopToken);
        } catch (VmwareActionException ex) {
            throw Task.translateVcloudException(ex);
        }
    }

    public static boolean backup(VirtualMachineSnapshot snapshot, OperationTicket ticket, VcloudService service, StorageSnapshotInfo storageSnapshotInfo) throws ActionException {
        try {
            return com.ralvidex.nbr.controller.vmware.utils.Vm.backup(snapshot, ticket, service, storageSnapshotInfo);
        } catch (VmwareActionException ex) {
            throw Task.translateVcloudException(ex);
        }
    }

    public static boolean backup(VirtualMachine vm, OperationTicket ticket, VcloudService service) throws ActionException {
        try {
            return com.ralvidex.nbr.controller.vmware.utils.Vm.backup(vm, ticket, service);
        } catch (VmwareActionException ex) {
            throw Task.translateVcloudException(ex);
        }
    }

    public static void resolveRelatedFiles(VirtualMachineSnapshot vmSnapshot, OperationTicket ticket, VcloudService service, boolean isRunFullBackup) throws ActionException {
        try {
            com.ralvidex.nbr.controller.vmware.utils.Vm.resolveRelatedFiles(vmSnapshot, ticket, service, isRunFullBackup);
        } catch (VmwareActionException ex) {
            throw Task.translateVcloudException(ex);
        }
    }

    public static void resolveRelatedFiles(VirtualMachine vm, OperationTicket ticket, VcloudService service, boolean isRunFullBackup) throws ActionException {
        try {
            com.ralvidex.nbr.controller.vmware.utils.Vm.resolveRelatedFiles(vm, ticket, service, isRunFullBackup);
        } catch (VmwareActionException ex) {
            throw Task.translateVcloudException(ex);
        }
    }

    /**
     * The disks of the snapshot's configuration; vCloud jobs take no storage snapshot.
     */
    public static void resolveLabeledDisks(VirtualMachineSnapshot vmSnapshot, HashMap<String, DiskState> resolvedLabeledDisks) {
        resolveLabeledDisks(vmSnapshot, resolvedLabeledDisks, null);
    }

    public static ManagedObjectReference restore(
            String vmVersion,
            VmwareBackup.Vm backup,
            OperationTicket ticket,
            VcloudService service
    ) throws ActionException {
        try {
            return com.ralvidex.nbr.controller.vmware.utils.Vm.restore(vmVersion, backup, ticket, service);
        } catch (VmwareActionException ex) {
            throw Task.translateVcloudException(ex);
        }
    }
}
