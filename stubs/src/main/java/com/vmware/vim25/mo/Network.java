// Stand-in for the vSphere SDK managed object Network (answers from the in-memory inventory).
package com.vmware.vim25.mo;


import com.vmware.vim25.ManagedObjectReference;

public class Network extends ManagedEntity {
    public Network(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }
}
