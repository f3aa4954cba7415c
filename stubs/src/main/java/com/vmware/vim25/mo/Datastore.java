// Stand-in for the vSphere SDK managed object Datastore (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ManagedObjectReference;

public class Datastore extends ManagedEntity {
    public Datastore(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public DatastoreInfo getInfo() {
        return (DatastoreInfo) getCurrentProperty("info");
    }

    public DatastoreSummary getSummary() {
        return (DatastoreSummary) getCurrentProperty("summary");
    }

    public HostDatastoreBrowser getBrowser() {
        return new HostDatastoreBrowser(getServerConnection(), InMemoryInventory.reference("HostDatastoreBrowser", getMOR().getValue()));
    }
}
