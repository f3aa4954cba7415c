// Stand-in for the vSphere SDK data object VirtualMachineBootOptionsBootableEthernetDevice (a plain class).
package com.vmware.vim25;

public class VirtualMachineBootOptionsBootableEthernetDevice extends VirtualMachineBootOptionsBootableDevice {
    public int deviceKey;

    public int getDeviceKey() {
        return this.deviceKey;
    }

    public void setDeviceKey(int deviceKey) {
        this.deviceKey = deviceKey;
    }
}
