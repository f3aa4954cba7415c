// Stand-in for the vSphere SDK data object VirtualMachineSnapshotInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineSnapshotInfo extends DynamicData {
    public ManagedObjectReference currentSnapshot;

    public ManagedObjectReference getCurrentSnapshot() {
        return this.currentSnapshot;
    }

    public void setCurrentSnapshot(ManagedObjectReference currentSnapshot) {
        this.currentSnapshot = currentSnapshot;
    }

    public VirtualMachineSnapshotTree[] rootSnapshotList;

    public VirtualMachineSnapshotTree[] getRootSnapshotList() {
        return this.rootSnapshotList;
    }

    public void setRootSnapshotList(VirtualMachineSnapshotTree[] rootSnapshotList) {
        this.rootSnapshotList = rootSnapshotList;
    }
}
