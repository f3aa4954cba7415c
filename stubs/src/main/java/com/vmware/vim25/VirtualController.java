// Stand-in for the vSphere SDK data object VirtualController (a plain class).
package com.vmware.vim25;

public class VirtualController extends VirtualDevice {
    public int busNumber;

    public int getBusNumber() {
        return this.busNumber;
    }

    public void setBusNumber(int busNumber) {
        this.busNumber = busNumber;
    }

    public int[] device;

    public int[] getDevice() {
        return this.device;
    }

    public void setDevice(int[] device) {
        this.device = device;
    }
}
