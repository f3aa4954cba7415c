// Stand-in for the vSphere SDK data object VirtualPCIPassthroughDvxBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualPCIPassthroughDvxBackingInfo extends VirtualDeviceBackingInfo {
    public String deviceClass;

    public String getDeviceClass() {
        return this.deviceClass;
    }

    public void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

    public OptionValue[] configParams;

    public OptionValue[] getConfigParams() {
        return this.configParams;
    }

    public void setConfigParams(OptionValue[] configParams) {
        this.configParams = configParams;
    }
}
