// Stand-in for the vSphere SDK data object VirtualMachineVirtualDeviceSwap (a plain class).
package com.vmware.vim25;

public class VirtualMachineVirtualDeviceSwap extends DynamicData {
    public VirtualMachineVirtualDeviceSwapDeviceSwapInfo lsiToPvscsi;

    public VirtualMachineVirtualDeviceSwapDeviceSwapInfo getLsiToPvscsi() {
        return this.lsiToPvscsi;
    }

    public void setLsiToPvscsi(VirtualMachineVirtualDeviceSwapDeviceSwapInfo lsiToPvscsi) {
        this.lsiToPvscsi = lsiToPvscsi;
    }
}
