// Stand-in for the vSphere SDK data object VirtualSriovEthernetCardSriovBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualSriovEthernetCardSriovBackingInfo extends VirtualDeviceBackingInfo {
    public VirtualPCIPassthroughDeviceBackingInfo physicalFunctionBacking;

    public VirtualPCIPassthroughDeviceBackingInfo getPhysicalFunctionBacking() {
        return this.physicalFunctionBacking;
    }

    public void setPhysicalFunctionBacking(VirtualPCIPassthroughDeviceBackingInfo physicalFunctionBacking) {
        this.physicalFunctionBacking = physicalFunctionBacking;
    }

    public VirtualPCIPassthroughDeviceBackingInfo virtualFunctionBacking;

    public VirtualPCIPassthroughDeviceBackingInfo getVirtualFunctionBacking() {
        return this.virtualFunctionBacking;
    }

    public void setVirtualFunctionBacking(VirtualPCIPassthroughDeviceBackingInfo virtualFunctionBacking) {
        this.virtualFunctionBacking = virtualFunctionBacking;
    }

    public Integer virtualFunctionIndex;

    public Integer getVirtualFunctionIndex() {
        return this.virtualFunctionIndex;
    }

    public void setVirtualFunctionIndex(Integer virtualFunctionIndex) {
        this.virtualFunctionIndex = virtualFunctionIndex;
    }
}
