// Stand-in for the vSphere SDK data object VirtualDevicePciBusSlotInfo (a plain class).
package com.vmware.vim25;

public class VirtualDevicePciBusSlotInfo extends VirtualDeviceBusSlotInfo {
    public int pciSlotNumber;

    public int getPciSlotNumber() {
        return this.pciSlotNumber;
    }

    public void setPciSlotNumber(int pciSlotNumber) {
        this.pciSlotNumber = pciSlotNumber;
    }
}
