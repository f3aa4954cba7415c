// Stand-in for the vSphere SDK data object VirtualUSBControllerPciBusSlotInfo (a plain class).
package com.vmware.vim25;

public class VirtualUSBControllerPciBusSlotInfo extends VirtualDevicePciBusSlotInfo {
    public Integer ehciPciSlotNumber;

    public Integer getEhciPciSlotNumber() {
        return this.ehciPciSlotNumber;
    }

    public void setEhciPciSlotNumber(Integer ehciPciSlotNumber) {
        this.ehciPciSlotNumber = ehciPciSlotNumber;
    }
}
