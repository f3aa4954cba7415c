// Stand-in for the vSphere SDK managed object DistributedVirtualSwitch (answers from the in-memory inventory).
package com.vmware.vim25.mo;


import com.vmware.vim25.ManagedObjectReference;

public class DistributedVirtualSwitch extends ManagedEntity {
    public DistributedVirtualSwitch(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public String getUuid() {
        return (String) getCurrentProperty("uuid");
    }
}
