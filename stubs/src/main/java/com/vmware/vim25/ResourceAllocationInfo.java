// Stand-in for the vSphere SDK data object ResourceAllocationInfo (a plain class).
package com.vmware.vim25;

public class ResourceAllocationInfo extends DynamicData {
    public Long reservation;

    public Long getReservation() {
        return this.reservation;
    }

    public void setReservation(Long reservation) {
        this.reservation = reservation;
    }

    public Boolean expandableReservation;

    public Boolean isExpandableReservation() {
        return this.expandableReservation;
    }

    public void setExpandableReservation(Boolean expandableReservation) {
        this.expandableReservation = expandableReservation;
    }

    public Long limit;

    public Long getLimit() {
        return this.limit;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    public SharesInfo shares;

    public SharesInfo getShares() {
        return this.shares;
    }

    public void setShares(SharesInfo shares) {
        this.shares = shares;
    }

    public Long overheadLimit;

    public Long getOverheadLimit() {
        return this.overheadLimit;
    }

    public void setOverheadLimit(Long overheadLimit) {
        this.overheadLimit = overheadLimit;
    }
}
