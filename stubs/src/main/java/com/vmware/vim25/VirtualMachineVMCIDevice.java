// Stand-in for the vSphere SDK data object VirtualMachineVMCIDevice (a plain class).
package com.vmware.vim25;

public class VirtualMachineVMCIDevice extends VirtualDevice {
    public Long id;

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean allowUnrestrictedCommunication;

    public Boolean isAllowUnrestrictedCommunication() {
        return this.allowUnrestrictedCommunication;
    }

    public void setAllowUnrestrictedCommunication(Boolean allowUnrestrictedCommunication) {
        this.allowUnrestrictedCommunication = allowUnrestrictedCommunication;
    }

    public Boolean filterEnable;

    public Boolean isFilterEnable() {
        return this.filterEnable;
    }

    public void setFilterEnable(Boolean filterEnable) {
        this.filterEnable = filterEnable;
    }

    public VirtualMachineVMCIDeviceFilterInfo filterInfo;

    public VirtualMachineVMCIDeviceFilterInfo getFilterInfo() {
        return this.filterInfo;
    }

    public void setFilterInfo(VirtualMachineVMCIDeviceFilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }
}
