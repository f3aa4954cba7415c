// Stand-in for the vSphere SDK managed object StoragePod (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.StoragePodSummary;
import com.vmware.vim25.ManagedObjectReference;

public class StoragePod extends Folder {
    public StoragePod(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public StoragePodSummary getSummary() {
        return (StoragePodSummary) getCurrentProperty("summary");
    }
}
