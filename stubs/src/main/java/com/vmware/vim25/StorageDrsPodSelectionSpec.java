// Stand-in for the vSphere SDK data object StorageDrsPodSelectionSpec (a plain class).
package com.vmware.vim25;

public class StorageDrsPodSelectionSpec extends DynamicData {
    public VmPodConfigForPlacement[] initialVmConfig;

    public VmPodConfigForPlacement[] getInitialVmConfig() {
        return this.initialVmConfig;
    }

    public void setInitialVmConfig(VmPodConfigForPlacement[] initialVmConfig) {
        this.initialVmConfig = initialVmConfig;
    }

    public ManagedObjectReference storagePod;

    public ManagedObjectReference getStoragePod() {
        return this.storagePod;
    }

    public void setStoragePod(ManagedObjectReference storagePod) {
        this.storagePod = storagePod;
    }
}
