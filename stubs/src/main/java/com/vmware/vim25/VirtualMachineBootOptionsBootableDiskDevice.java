// Stand-in for the vSphere SDK data object VirtualMachineBootOptionsBootableDiskDevice (a plain class).
package com.vmware.vim25;

public class VirtualMachineBootOptionsBootableDiskDevice extends VirtualMachineBootOptionsBootableDevice {
    public int deviceKey;

    public int getDeviceKey() {
        return this.deviceKey;
    }

    public void setDeviceKey(int deviceKey) {
        this.deviceKey = deviceKey;
    }
}
