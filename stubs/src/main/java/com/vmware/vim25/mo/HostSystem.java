// Stand-in for the vSphere SDK managed object HostSystem (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.ManagedObjectReference;
import java.rmi.RemoteException;

public class HostSystem extends ManagedEntity {
    public HostSystem(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public HostListSummary getSummary() {
        return (HostListSummary) getCurrentProperty("summary");
    }

    public Datastore[] getDatastores() throws RemoteException {
        return getManagedObjects("datastore", Datastore.class);
    }

    public Network[] getNetworks() throws RemoteException {
        return getManagedObjects("network", Network.class);
    }

    public HostStorageSystem getHostStorageSystem() throws RemoteException {
        return new HostStorageSystem(getServerConnection(), InMemoryInventory.reference("HostStorageSystem", getMOR().getValue()));
    }

    public HostNetworkSystem getHostNetworkSystem() {
        return new HostNetworkSystem(getServerConnection(), InMemoryInventory.reference("HostNetworkSystem", getMOR().getValue()));
    }

    public HostFirewallSystem getHostFirewallSystem() throws RemoteException {
        return new HostFirewallSystem(getServerConnection(), InMemoryInventory.reference("HostFirewallSystem", getMOR().getValue()));
    }

    public HostVsanSystem getHostVsanSystem() {
        return new HostVsanSystem(getServerConnection(), InMemoryInventory.reference("HostVsanSystem", getMOR().getValue()));
    }
}
