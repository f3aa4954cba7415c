// Stand-in for the vSphere SDK managed object ResourcePool (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

public class ResourcePool extends ManagedEntity {
    public ResourcePool(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }
}
