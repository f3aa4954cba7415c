// Stand-in for the vSphere SDK managed object ClusterComputeResource (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

public class ClusterComputeResource extends ComputeResource {
    public ClusterComputeResource(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }
}
