// Stand-in for the vSphere SDK managed object HostVsanSystem (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.VsanHostConfigInfo;
import com.vmware.vim25.ManagedObjectReference;

public class HostVsanSystem extends ManagedObject {
    public HostVsanSystem(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /** The host system of the same reference value holds the vSAN configuration. */
    public VsanHostConfigInfo getConfig() {
        return (VsanHostConfigInfo) inventory().get(InMemoryInventory.reference("HostSystem", getMOR().getValue()), "vsanConfig");
    }
}
