// Stand-in for the vSphere SDK web-service port: the calls made on it go to the in-memory inventory.
package com.vmware.vim25;

import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.Task;
import java.rmi.RemoteException;

public class VimPortType {
    private final ServerConnection serverConnection;

    public VimPortType(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    public void cancelTask(ManagedObjectReference task) throws RemoteException {
        new Task(this.serverConnection, task).cancelTask();
    }
}
