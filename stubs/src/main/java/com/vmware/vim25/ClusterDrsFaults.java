// Stand-in for the vSphere SDK data object ClusterDrsFaults (a plain class).
package com.vmware.vim25;

public class ClusterDrsFaults extends DynamicData {
    public ClusterDrsFaultsFaultsByVm[] faultsByVm;

    public ClusterDrsFaultsFaultsByVm[] getFaultsByVm() {
        return this.faultsByVm;
    }

    public void setFaultsByVm(ClusterDrsFaultsFaultsByVm[] faultsByVm) {
        this.faultsByVm = faultsByVm;
    }
}
