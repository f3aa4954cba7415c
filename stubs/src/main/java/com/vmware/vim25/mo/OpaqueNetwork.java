// Stand-in for the vSphere SDK managed object OpaqueNetwork (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.NetworkSummary;
import com.vmware.vim25.ManagedObjectReference;

public class OpaqueNetwork extends Network {
    public OpaqueNetwork(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public NetworkSummary getSummary() {
        return (NetworkSummary) getCurrentProperty("summary");
    }
}
