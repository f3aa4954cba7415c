// Stand-in for the vSphere SDK data object StoragePlacementSpec (a plain class).
package com.vmware.vim25;

public class StoragePlacementSpec extends DynamicData {
    public String type;

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ManagedObjectReference vm;

    public ManagedObjectReference getVm() {
        return this.vm;
    }

    public void setVm(ManagedObjectReference vm) {
        this.vm = vm;
    }

    public StorageDrsPodSelectionSpec podSelectionSpec;

    public StorageDrsPodSelectionSpec getPodSelectionSpec() {
        return this.podSelectionSpec;
    }

    public void setPodSelectionSpec(StorageDrsPodSelectionSpec podSelectionSpec) {
        this.podSelectionSpec = podSelectionSpec;
    }

    public VirtualMachineConfigSpec configSpec;

    public VirtualMachineConfigSpec getConfigSpec() {
        return this.configSpec;
    }

    public void setConfigSpec(VirtualMachineConfigSpec configSpec) {
        this.configSpec = configSpec;
    }

    public ManagedObjectReference resourcePool;

    public ManagedObjectReference getResourcePool() {
        return this.resourcePool;
    }

    public void setResourcePool(ManagedObjectReference resourcePool) {
        this.resourcePool = resourcePool;
    }

    public ManagedObjectReference host;

    public ManagedObjectReference getHost() {
        return this.host;
    }

    public void setHost(ManagedObjectReference host) {
        this.host = host;
    }

    public ManagedObjectReference folder;

    public ManagedObjectReference getFolder() {
        return this.folder;
    }

    public void setFolder(ManagedObjectReference folder) {
        this.folder = folder;
    }
}
