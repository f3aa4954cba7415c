// Stand-in for the vSphere SDK data object VirtualMachineVMCIDeviceFilterInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineVMCIDeviceFilterInfo extends DynamicData {
    public VirtualMachineVMCIDeviceFilterSpec[] filters;

    public VirtualMachineVMCIDeviceFilterSpec[] getFilters() {
        return this.filters;
    }

    public void setFilters(VirtualMachineVMCIDeviceFilterSpec[] filters) {
        this.filters = filters;
    }

    public VirtualMachineVMCIDeviceFilterSpec getFilters(int i) {
        return this.filters[i];
    }
}
