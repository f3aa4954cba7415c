// Stand-in for the vSphere SDK data object VirtualUSBXHCIController (a plain class).
package com.vmware.vim25;

public class VirtualUSBXHCIController extends VirtualController {
    public Boolean autoConnectDevices;

    public Boolean isAutoConnectDevices() {
        return this.autoConnectDevices;
    }

    public void setAutoConnectDevices(Boolean autoConnectDevices) {
        this.autoConnectDevices = autoConnectDevices;
    }
}
