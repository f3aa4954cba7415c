package com.ralvidex.nbr.controller.vmware.utils;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException.VmwareFailureReason;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyLun;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.SnapshotLocked;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VsanHostConfigInfo;
import com.vmware.vim25.VsanHostDiskMapInfo;
import com.vmware.vim25.VvolDatastoreInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.HostVsanSystem;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class Vm {
    private static Task createClusterTask(final OperationTicket ticket, final VmwareService service,
            final VirtualMachineConfigSpec config, final Folder folder) throws ActionException, RemoteException {
        final ClusterComputeResource container = service.newClusterObject(ticket.getCluster());
        final Task task = new Task("CreateVm[cluster]") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                // Passing null as the host lets the cluster choose where the VM is placed within
                // its resource pool.
                return folder.createVM_Task(config, container.getResourcePool(), null);
            }
        };
        return task;
    }

    private static Task createHostTask(final OperationTicket ticket, final VmwareService service,
            final VirtualMachineConfigSpec config, final Folder folder) throws ActionException, RemoteException {
        final HostSystem container = service.newHostObject(ticket.getHost());
        Task task = new Task("CreateVm[host]") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                // The host's parent compute resource supplies the resource pool, and the host is
                // pinned explicitly.
                return folder.createVM_Task(config, ((ComputeResource)container.getParent()).getResourcePool(),
                        container);
            }
        };
        return task;
    }

    private static Task initReconfigVmTask(final OperationTicket ticket, VirtualMachineConfigSpec config) throws RemoteException {
        VirtualMachine replica = ticket.getVm();
        // Copied to a local so the anonymous Task can capture it.
        VirtualMachineConfigSpec finalConfig = config;
        Task task = new Task("ReconfigureVm") {
    		@Override
    		protected com.vmware.vim25.mo.Task action() throws RemoteException {
    		    return replica.reconfigVM_Task(finalConfig);
    		}
    	};
    	return task;
    }

    private static VirtualMachineConfigInfo upgradeVm(final String vmxVersion, final OperationTicket ticket,
            final VmwareService service) throws ActionException {
        final VirtualMachine relica = ticket.getVm();
        Task task = new Task("UpgradeVm") {
        	@Override
        	protected com.vmware.vim25.mo.Task action() throws RemoteException {
        	    return relica.upgradeVM_Task(vmxVersion);
        	}
            
        	@Override
            protected ActionException translateException(Throwable exception, String expected) {
        	    // InvalidState and NotSupported are reported as a version-upgrade failure instead
        	    // of the generic translation.
        	    if (exception instanceof InvalidState || exception instanceof NotSupported)
        	        return new VmwareActionException(VmwareFailureReason.VERSION_UPGRADE, exception);
        	    return super.translateException(exception, expected);
            }
        };
        // Runs the upgrade synchronously; the stop token lets the job cancel the wait.
        task.execute(service, ticket.getStopToken());
        if (false == task.isSuccess())
            throw new VmwareActionException(VmwareFailureReason.VERSION_UPGRADE);
        VirtualMachineConfigInfo targetConfig = relica.getConfig();
        // The task succeeding is not enough: the reread config must report exactly the requested
        // version, otherwise the upgrade counts as failed.
        if (false == targetConfig.getVersion().equals(vmxVersion)) {
            throw new VmwareActionException(VmwareFailureReason.VERSION_UPGRADE);
        }
        return targetConfig;
    }

    public static void destroy(String vmMor, VmwareService service, IStopToken stopToken) throws ActionException {
        final VirtualMachine vm = new VirtualMachine(service.getServerConnection(), Vm.newMor(vmMor));
        new Task("DeleteVm") { 
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.destroy_Task();
            }
        }.execute(service, stopToken);
    }
 
    /**
     * Searches each level breadth-first before descending, so a match at a shallower level wins;
     * names are not unique, and the first match in this order is returned. An empty array returns
     * null.
     */
    private static VirtualMachineSnapshotTree find(VirtualMachineSnapshotTree[] snapshotsTree, String snapshotName) {
        for (VirtualMachineSnapshotTree branch: snapshotsTree)
            if (branch.name.equals(snapshotName)) {
                return branch;
            }
        VirtualMachineSnapshotTree result = null;
        for (VirtualMachineSnapshotTree branch: snapshotsTree) {
            VirtualMachineSnapshotTree[] childTree = branch.getChildSnapshotList();
            if (null != childTree && childTree.length > 0) {
                result = find(childTree, snapshotName);
                if (null != result) {
                    return result;
                }
            }
        }
        return null;
    }
 
    public static VirtualMachineSnapshotTree findSnapshot(String vmMor, String snapshotName,
            VmwareService service) throws ActionException {
        try {
            VirtualMachine vm = Vm.newObject(vmMor, service);
            // A VM without snapshots returns null rather than throwing, so callers must check the
            // result.
            if (null == vm.getSnapshot() || null == vm.getSnapshot().getRootSnapshotList()) {
                PluginInfoService.getService().debug(Component.WSDK, "Snapshot is null or snapshots list is empty",
                        new Object[0]);
                return null;
            }
 
            return find(vm.getSnapshot().getRootSnapshotList(), snapshotName);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.WSDK, 
                    "Unable to find snapshot with name: \"{0}\" with exception: \"{1}\"", 
                    new Object[] { snapshotName, ex.getReason() } 
            );
            throw ex;
        }
    }
 
    /**
     * Same search order as find, keyed by the snapshot managed-object id instead of the name.
     */
    public static VirtualMachineSnapshotTree findByMor(VirtualMachineSnapshotTree[] snapshotsTree, String snapshotMor) {
        for (VirtualMachineSnapshotTree branch: snapshotsTree) {
            if (branch.snapshot.getValue().equals(snapshotMor)) {
                return branch;
            }
        }
 
        VirtualMachineSnapshotTree result = null;
        for (VirtualMachineSnapshotTree branch: snapshotsTree) {
            VirtualMachineSnapshotTree[] childTree = branch.getChildSnapshotList();
            if (null != childTree && childTree.length > 0) {
                result = findByMor(childTree, snapshotMor);
                if (null != result) {
                    return result;
                }
            }
        }
        return null;
    }
 
    public static void revert(String vmMor, String snapshotName, VmwareService service, IStopToken stopToken)
            throws ActionException {
        final VirtualMachine vm = new VirtualMachine(service.getServerConnection(), Vm.newMor(vmMor));
        // Unlike findSnapshot, a missing snapshot here is a SNAPSHOT_MISSING failure carrying the
        // requested name as a hint.
        if (null == vm.getSnapshot() || null == vm.getSnapshot().getRootSnapshotList()) {
            throw new VmwareActionException(VmwareFailureReason.SNAPSHOT_MISSING).setHint(snapshotName);
        }
 
        VirtualMachineSnapshotTree found = find(vm.getSnapshot().getRootSnapshotList(), snapshotName);
        if (null == found || null == found.snapshot) {
            throw new VmwareActionException(VmwareFailureReason.SNAPSHOT_MISSING).setHint(snapshotName);
        }
 
        final VirtualMachineSnapshot snapshot = new VirtualMachineSnapshot(service.getServerConnection(), found.snapshot);
        new Task("RevertVm") { 
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                // Passing null as the host reverts on the host the VM currently runs on.
                return snapshot.revertToSnapshot_Task(null);
            }
 
            // SnapshotLocked is accepted by checkException in addition to whatever the base Task
            // accepts.
            @Override
            protected boolean checkException(Throwable exception) {
                if (exception instanceof SnapshotLocked ) {
                    return true;
                }
                return super.checkException(exception);
            }
        }.execute(service, stopToken);
    }
 
    public static boolean requiresSan(String vmMor, Collection<String> datastores, boolean sanOnly,
            VmwareService service) throws ActionException {
        try {
            VirtualMachine vm = Vm.newObject(vmMor, service);
    
            ManagedObjectReference hostMor = vm.getRuntime().getHost();
            HostSystem host = new HostSystem(service.getServerConnection(), hostMor);
            HostStorageDeviceInfo storage = host.getHostStorageSystem().getStorageDeviceInfo();
    
            if (null == storage || null == storage.getHostBusAdapter()) {
                return false;
            }
    
            String vsanId = null;
            ArrayList<String> vsanLuns = new ArrayList<String>();
            HostVsanSystem vsanSystem = host.getHostVsanSystem();
            VsanHostConfigInfo vsan = null != vsanSystem ? vsanSystem.getConfig() : null;
            if (null != vsan && vsan.isEnabled()) {
                if (null != vsan.getClusterInfo()) {
                    // The vSAN cluster UUID is split on "-" and rebuilt into the form found at the
                    // end of a vSAN datastore URL: parts 0-2 are joined with no dash, then a dash,
                    // then parts 3-4, wrapped as "/vsan:.../". A UUID with fewer than five
                    // dash-separated parts throws ArrayIndexOutOfBoundsException, which is not
                    // caught below.
                    String[] parts = vsan.getClusterInfo().getUuid().split("-");
                    vsanId = new StringBuilder().append("/vsan:").append(parts[0])
                            .append(parts[1]).append(parts[2]).append("-").append(parts[3]).append(parts[4]).append("/")
                            .toString();
                }
                if (null != vsan.getStorageInfo() && null != vsan.getStorageInfo().getDiskMapInfo()) {
                    for (VsanHostDiskMapInfo info: vsan.getStorageInfo().getDiskMapInfo()) {
                        if (false != info.isMounted()) {
                            if (null != info.getMapping().getSsd()) {
                                HostScsiDisk disk = info.getMapping().getSsd();
                                vsanLuns.add(disk.getCanonicalName());
                            }
                            if (null != info.getMapping().getNonSsd()) {
                                for (HostScsiDisk disk: info.getMapping().getNonSsd()) {
                                    vsanLuns.add(disk.getCanonicalName());
                                }
                            }
                        }
                    }
                }
            }
    
            ArrayList<String> sanAdapters = new ArrayList<String>();
            for (HostHostBusAdapter adapter: storage.getHostBusAdapter()) {
                if (adapter instanceof HostFibreChannelHba || adapter instanceof HostInternetScsiHba) {
                    sanAdapters.add(adapter.getDevice());
                }
            }
            // With no FC or iSCSI adapter, or no SCSI LUN list, SAN transport cannot apply.
            if (sanAdapters.isEmpty() || null == storage.getScsiLun()) {
                return false;
            }
    
            ArrayList<String> extents = new ArrayList<String>();
            for (Datastore datastore: host.getDatastores()) {
                if (false == datastores.contains(datastore.getName())) {
                    continue;
                }
                DatastoreInfo ds = datastore.getInfo();
                if (ds instanceof VmfsDatastoreInfo) {
                    VmfsDatastoreInfo info = (VmfsDatastoreInfo) ds;
                    HostScsiDiskPartition[] extent = info.getVmfs().getExtent();
                    for (HostScsiDiskPartition extent1: extent) {
                        // An extent that sits on a mounted vSAN disk makes SAN transport unusable
                        // for the whole VM, so the check stops here instead of skipping that
                        // extent.
                        if (vsanLuns.contains(extent1.getDiskName())) {
                            // In SAN-only mode an unusable layout is an error the caller must see,
                            // so INVALID_ARGUMENT is thrown; the catch below rethrows only that
                            // reason.
                            if (sanOnly) {
                                throw new ActionException(FailureReason.INVALID_ARGUMENT)
                                        .setHint("vsan");
                            }
                            return false; // VSAN and SAN mode incompatible
                        }
                        extents.add(extent1.getDiskName());
                    }
                } else if (ds instanceof VvolDatastoreInfo) {
                    if (sanOnly) {
                        throw new ActionException(FailureReason.INVALID_ARGUMENT).setHint("vvol");
                    }
                    return false;
                } else {
                    // Non-VMFS, non-vVol datastores are treated as vSAN when their URL ends with
                    // the rebuilt cluster id; without vsanId this branch never rejects anything.
                    if (null != vsanId && ds instanceof DatastoreInfo && ds.getUrl().endsWith(vsanId)) {
                        if (sanOnly) {
                            throw new ActionException(FailureReason.INVALID_ARGUMENT)
                                    .setHint("vsan");
                        }
                        return false;
                    }
                }
            }
            ArrayList<String> luns = new ArrayList<String>();
            for (ScsiLun lun: storage.getScsiLun()) {
                if (extents.contains(lun.getCanonicalName())) {
                    luns.add(lun.getKey());
                }
            }
            HostScsiTopologyInterface[] topologies = storage.getScsiTopology().getAdapter();
            for (HostScsiTopologyInterface topology: topologies) {
                for (String adapter: sanAdapters) {
                    // Topology keys end with the adapter device name, so a suffix match ties a
                    // topology entry to a FC or iSCSI adapter; the break stops scanning adapters
                    // once one matched, even if it had no matching LUN.
                    if (topology.getKey().endsWith(adapter)) {
                        if (null != topology.getTarget()) {
                            for (HostScsiTopologyTarget target: topology.getTarget()) {
                                for (HostScsiTopologyLun lun: target.getLun()) {
                                    // True as soon as any LUN backing a selected VMFS extent is
                                    // reachable through a SAN adapter; datastores not in the given
                                    // collection never add extents.
                                    if (luns.contains(lun.getScsiLun())) { 
                                        return true; // Successfully found a matching datastore and SAN adapter
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } catch (ActionException ex) {
            // Only the SAN-only rejections escape; every other ActionException is logged and the
            // method falls through to false.
            if (ex.getReason() == FailureReason.INVALID_ARGUMENT) {
                throw ex; // SAN only mode
            }
            PluginInfoService.getService().error(Component.WSDK, "Failed to check SAN support availability", ex);
        } catch (RemoteException | NullPointerException ex) {
            PluginInfoService.getService().error(Component.WSDK, "Failed to check SAN support availability", ex);
        }
        return false;
    }

    public static boolean requiresHotAdd(String vmMor, Collection<String> datastores, boolean hotAddOnly,
            VmwareService service) {
        try {
            VirtualMachine vm = Vm.newObject(vmMor, service);
            HostSystem host = new HostSystem(service.getServerConnection(), vm.getRuntime().getHost());
            HashSet<String> reachable = new HashSet<String>();
            for (Datastore datastore: host.getDatastores()) {
                reachable.add(datastore.getName());
            }
            // In HotAdd-only mode every requested datastore must be visible from the VM's host; an
            // empty collection yields true.
            if (hotAddOnly) {
                for (String datastore: datastores) {
                    if (false == reachable.contains(datastore)) {
                        return false;
                    }
                }
                return true;
            }
            // Otherwise one shared datastore is enough; any failure is logged and reported as
            // false.
            for (String datastore: reachable) {
                if (datastores.contains(datastore)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            PluginInfoService.getService().error(Component.WSDK, "Failed to check HotAdd support availability", ex);
        }
        return false;
    }
}
