// Stand-in for the vSphere SDK managed object Datacenter (answers from the in-memory inventory).
package com.vmware.vim25.mo;


import com.vmware.vim25.ManagedObjectReference;
import java.rmi.RemoteException;

public class Datacenter extends ManagedEntity {
    public Datacenter(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public Folder getVmFolder() throws RemoteException {
        return (Folder) getManagedObject("vmFolder");
    }
}
