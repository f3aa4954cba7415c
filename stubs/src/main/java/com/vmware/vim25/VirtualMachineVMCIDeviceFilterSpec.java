// Stand-in for the vSphere SDK data object VirtualMachineVMCIDeviceFilterSpec (a plain class).
package com.vmware.vim25;

public class VirtualMachineVMCIDeviceFilterSpec extends DynamicData {
    public long rank;

    public long getRank() {
        return this.rank;
    }

    public void setRank(long rank) {
        this.rank = rank;
    }

    public String action;

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String protocol;

    public String getProtocol() {
        return this.protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String direction;

    public String getDirection() {
        return this.direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Long lowerDstPortBoundary;

    public Long getLowerDstPortBoundary() {
        return this.lowerDstPortBoundary;
    }

    public void setLowerDstPortBoundary(Long lowerDstPortBoundary) {
        this.lowerDstPortBoundary = lowerDstPortBoundary;
    }

    public Long upperDstPortBoundary;

    public Long getUpperDstPortBoundary() {
        return this.upperDstPortBoundary;
    }

    public void setUpperDstPortBoundary(Long upperDstPortBoundary) {
        this.upperDstPortBoundary = upperDstPortBoundary;
    }
}
