// Stand-in for the vSphere SDK MorUtil: creates the managed object class that a reference's type names.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

public class MorUtil {
    public static ManagedObject createExactManagedObject(ServerConnection sc, ManagedObjectReference mor) {
        if (null == mor) {
            return null;
        }
        String type = null != mor.getType() ? mor.getType() : sc.getInventory().typeOf(mor.getValue());
        switch (null == type ? "" : type) {
            case "Folder": return new Folder(sc, mor);
            case "StoragePod": return new StoragePod(sc, mor);
            case "Datacenter": return new Datacenter(sc, mor);
            case "ComputeResource": return new ComputeResource(sc, mor);
            case "ClusterComputeResource": return new ClusterComputeResource(sc, mor);
            case "HostSystem": return new HostSystem(sc, mor);
            case "ResourcePool": return new ResourcePool(sc, mor);
            case "VirtualMachine": return new VirtualMachine(sc, mor);
            case "VirtualMachineSnapshot": return new VirtualMachineSnapshot(sc, mor);
            case "Datastore": return new Datastore(sc, mor);
            case "Network": return new Network(sc, mor);
            case "OpaqueNetwork": return new OpaqueNetwork(sc, mor);
            case "DistributedVirtualPortgroup": return new DistributedVirtualPortgroup(sc, mor);
            case "DistributedVirtualSwitch": return new DistributedVirtualSwitch(sc, mor);
            case "Task": return new Task(sc, mor);
            default: return new ManagedEntity(sc, mor);
        }
    }
}
