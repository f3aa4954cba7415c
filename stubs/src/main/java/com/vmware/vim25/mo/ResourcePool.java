// Stand-in for the vSphere SDK managed object ResourcePool (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import java.rmi.RemoteException;

public class ResourcePool extends ManagedEntity {
    public ResourcePool(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /** The cluster or host (compute resource) that the pool belongs to. */
    public ComputeResource getOwner() throws RemoteException {
        return (ComputeResource) getManagedObject("owner");
    }
}
