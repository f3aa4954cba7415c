// Stand-in for the vSphere SDK data object ApplyStorageRecommendationResult (a plain class).
package com.vmware.vim25;

public class ApplyStorageRecommendationResult extends DynamicData {
    public ManagedObjectReference vm;

    public ManagedObjectReference getVm() {
        return this.vm;
    }

    public void setVm(ManagedObjectReference vm) {
        this.vm = vm;
    }
}
