// Stand-in for the vSphere SDK data object VirtualDeviceRemoteDeviceBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualDeviceRemoteDeviceBackingInfo extends VirtualDeviceBackingInfo {
    public String deviceName;

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Boolean useAutoDetect;

    public Boolean isUseAutoDetect() {
        return this.useAutoDetect;
    }

    public void setUseAutoDetect(Boolean useAutoDetect) {
        this.useAutoDetect = useAutoDetect;
    }
}
