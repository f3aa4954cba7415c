// Stand-in for the vSphere SDK data object VirtualMachineVirtualDeviceSwapDeviceSwapInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineVirtualDeviceSwapDeviceSwapInfo extends DynamicData {
    public Boolean enabled;

    public Boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean applicable;

    public Boolean isApplicable() {
        return this.applicable;
    }

    public void setApplicable(Boolean applicable) {
        this.applicable = applicable;
    }

    public String status;

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
