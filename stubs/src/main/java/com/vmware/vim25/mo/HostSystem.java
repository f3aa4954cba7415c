// Stand-in for the vSphere SDK managed object HostSystem (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.ManagedObjectReference;

public class HostSystem extends ManagedEntity {
    public HostSystem(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public HostListSummary getSummary() {
        return (HostListSummary) getCurrentProperty("summary");
    }

    public Datastore[] getDatastores() {
        return getManagedObjects("datastore", Datastore.class);
    }

    public Network[] getNetworks() {
        return getManagedObjects("network", Network.class);
    }

    public HostStorageSystem getHostStorageSystem() {
        return new HostStorageSystem(getServerConnection(), InMemoryInventory.reference("HostStorageSystem", getMOR().getValue()));
    }

    public HostNetworkSystem getHostNetworkSystem() {
        return new HostNetworkSystem(getServerConnection(), InMemoryInventory.reference("HostNetworkSystem", getMOR().getValue()));
    }

    public HostFirewallSystem getHostFirewallSystem() {
        return new HostFirewallSystem(getServerConnection(), InMemoryInventory.reference("HostFirewallSystem", getMOR().getValue()));
    }

    public HostVsanSystem getHostVsanSystem() {
        return new HostVsanSystem(getServerConnection(), InMemoryInventory.reference("HostVsanSystem", getMOR().getValue()));
    }
}
