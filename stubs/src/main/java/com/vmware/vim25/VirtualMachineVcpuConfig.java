// Stand-in for the vSphere SDK data object VirtualMachineVcpuConfig (a plain class).
package com.vmware.vim25;

public class VirtualMachineVcpuConfig extends DynamicData {
    public LatencySensitivity latencySensitivity;

    public LatencySensitivity getLatencySensitivity() {
        return this.latencySensitivity;
    }

    public void setLatencySensitivity(LatencySensitivity latencySensitivity) {
        this.latencySensitivity = latencySensitivity;
    }
}
