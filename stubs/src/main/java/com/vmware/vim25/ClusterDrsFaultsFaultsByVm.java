// Stand-in for the vSphere SDK data object ClusterDrsFaultsFaultsByVm (a plain class).
package com.vmware.vim25;

public class ClusterDrsFaultsFaultsByVm extends DynamicData {
    public ManagedObjectReference vm;

    public ManagedObjectReference getVm() {
        return this.vm;
    }

    public void setVm(ManagedObjectReference vm) {
        this.vm = vm;
    }

    public LocalizedMethodFault[] fault;

    public LocalizedMethodFault[] getFault() {
        return this.fault;
    }

    public void setFault(LocalizedMethodFault[] fault) {
        this.fault = fault;
    }
}
