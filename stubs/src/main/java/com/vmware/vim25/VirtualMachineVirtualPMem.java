// Stand-in for the vSphere SDK data object VirtualMachineVirtualPMem (a plain class).
package com.vmware.vim25;

public class VirtualMachineVirtualPMem extends DynamicData {
    public String snapshotMode;

    public String getSnapshotMode() {
        return this.snapshotMode;
    }

    public void setSnapshotMode(String snapshotMode) {
        this.snapshotMode = snapshotMode;
    }
}
