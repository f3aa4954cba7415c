// Stand-in for the vSphere SDK managed object DistributedVirtualPortgroup (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.ManagedObjectReference;

public class DistributedVirtualPortgroup extends Network {
    public DistributedVirtualPortgroup(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public DVPortgroupConfigInfo getConfig() {
        return (DVPortgroupConfigInfo) getCurrentProperty("config");
    }

    public String getKey() {
        return (String) getCurrentProperty("key");
    }
}
