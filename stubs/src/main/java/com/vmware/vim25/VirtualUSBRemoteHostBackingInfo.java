// Stand-in for the vSphere SDK data object VirtualUSBRemoteHostBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualUSBRemoteHostBackingInfo extends VirtualDeviceDeviceBackingInfo {
    public String hostname;

    public String getHostname() {
        return this.hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
}
