// Stand-in for the vSphere SDK data object VirtualSriovEthernetCard (a plain class).
package com.vmware.vim25;

public class VirtualSriovEthernetCard extends VirtualEthernetCard {
    public Boolean allowGuestOSMtuChange;

    public Boolean isAllowGuestOSMtuChange() {
        return this.allowGuestOSMtuChange;
    }

    public void setAllowGuestOSMtuChange(Boolean allowGuestOSMtuChange) {
        this.allowGuestOSMtuChange = allowGuestOSMtuChange;
    }

    public VirtualSriovEthernetCardSriovBackingInfo sriovBacking;

    public VirtualSriovEthernetCardSriovBackingInfo getSriovBacking() {
        return this.sriovBacking;
    }

    public void setSriovBacking(VirtualSriovEthernetCardSriovBackingInfo sriovBacking) {
        this.sriovBacking = sriovBacking;
    }

    public VirtualPCIPassthroughDvxBackingInfo dvxBackingInfo;

    public VirtualPCIPassthroughDvxBackingInfo getDvxBackingInfo() {
        return this.dvxBackingInfo;
    }

    public void setDvxBackingInfo(VirtualPCIPassthroughDvxBackingInfo dvxBackingInfo) {
        this.dvxBackingInfo = dvxBackingInfo;
    }
}
