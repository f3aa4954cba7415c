// Stand-in for the vSphere SDK data object HostVirtualSwitchSpec (a plain class).
package com.vmware.vim25;

public class HostVirtualSwitchSpec extends DynamicData {
    public int numPorts;

    public int getNumPorts() {
        return this.numPorts;
    }

    public void setNumPorts(int numPorts) {
        this.numPorts = numPorts;
    }
}
