// Stand-in for the vSphere SDK data object VirtualSCSIController (a plain class).
package com.vmware.vim25;

public class VirtualSCSIController extends VirtualController {
    public Boolean hotAddRemove;

    public Boolean isHotAddRemove() {
        return this.hotAddRemove;
    }

    public void setHotAddRemove(Boolean hotAddRemove) {
        this.hotAddRemove = hotAddRemove;
    }

    public VirtualSCSISharing sharedBus;

    public VirtualSCSISharing getSharedBus() {
        return this.sharedBus;
    }

    public void setSharedBus(VirtualSCSISharing sharedBus) {
        this.sharedBus = sharedBus;
    }

    public Integer scsiCtlrUnitNumber;

    public Integer getScsiCtlrUnitNumber() {
        return this.scsiCtlrUnitNumber;
    }

    public void setScsiCtlrUnitNumber(Integer scsiCtlrUnitNumber) {
        this.scsiCtlrUnitNumber = scsiCtlrUnitNumber;
    }
}
