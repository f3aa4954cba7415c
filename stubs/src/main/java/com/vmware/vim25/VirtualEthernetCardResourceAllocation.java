// Stand-in for the vSphere SDK data object VirtualEthernetCardResourceAllocation (a plain class).
package com.vmware.vim25;

public class VirtualEthernetCardResourceAllocation extends DynamicData {
    public Long reservation;

    public Long getReservation() {
        return this.reservation;
    }

    public void setReservation(Long reservation) {
        this.reservation = reservation;
    }

    public SharesInfo share;

    public SharesInfo getShare() {
        return this.share;
    }

    public void setShare(SharesInfo share) {
        this.share = share;
    }

    public Long limit;

    public Long getLimit() {
        return this.limit;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }
}
