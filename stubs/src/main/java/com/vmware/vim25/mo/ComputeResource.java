// Stand-in for the vSphere SDK managed object ComputeResource (answers from the in-memory inventory).
package com.vmware.vim25.mo;


import com.vmware.vim25.ManagedObjectReference;

public class ComputeResource extends ManagedEntity {
    public ComputeResource(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public ResourcePool getResourcePool() {
        return (ResourcePool) getManagedObject("resourcePool");
    }

    public HostSystem[] getHosts() {
        return getManagedObjects("host", HostSystem.class);
    }
}
