// Stand-in for the vSphere SDK data object VmPodConfigForPlacement (a plain class).
package com.vmware.vim25;

public class VmPodConfigForPlacement extends DynamicData {
    public ManagedObjectReference storagePod;

    public ManagedObjectReference getStoragePod() {
        return this.storagePod;
    }

    public void setStoragePod(ManagedObjectReference storagePod) {
        this.storagePod = storagePod;
    }

    public PodDiskLocator[] disk;

    public PodDiskLocator[] getDisk() {
        return this.disk;
    }

    public void setDisk(PodDiskLocator[] disk) {
        this.disk = disk;
    }
}
