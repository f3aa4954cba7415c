// Stand-in for the vSphere SDK data object VirtualUSBController (a plain class).
package com.vmware.vim25;

public class VirtualUSBController extends VirtualController {
    public Boolean autoConnectDevices;

    public Boolean isAutoConnectDevices() {
        return this.autoConnectDevices;
    }

    public void setAutoConnectDevices(Boolean autoConnectDevices) {
        this.autoConnectDevices = autoConnectDevices;
    }

    public Boolean ehciEnabled;

    public Boolean isEhciEnabled() {
        return this.ehciEnabled;
    }

    public void setEhciEnabled(Boolean ehciEnabled) {
        this.ehciEnabled = ehciEnabled;
    }
}
