// Stand-in for the vSphere SDK data object VirtualMachineGuestMonitoringModeInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineGuestMonitoringModeInfo extends DynamicData {
    public String gmmFile;

    public String getGmmFile() {
        return this.gmmFile;
    }

    public void setGmmFile(String gmmFile) {
        this.gmmFile = gmmFile;
    }

    public String gmmAppliance;

    public String getGmmAppliance() {
        return this.gmmAppliance;
    }

    public void setGmmAppliance(String gmmAppliance) {
        this.gmmAppliance = gmmAppliance;
    }
}
