// Stand-in for the vSphere SDK data object VirtualPrecisionClockSystemClockBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualPrecisionClockSystemClockBackingInfo extends VirtualDeviceBackingInfo {
    public String protocol;

    public String getProtocol() {
        return this.protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
