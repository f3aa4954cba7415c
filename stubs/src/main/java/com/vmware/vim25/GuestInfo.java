// Stand-in for the vSphere SDK data object GuestInfo (a plain class).
package com.vmware.vim25;

public class GuestInfo extends DynamicData {
    public VirtualMachineToolsStatus toolsStatus;

    public VirtualMachineToolsStatus getToolsStatus() {
        return this.toolsStatus;
    }

    public void setToolsStatus(VirtualMachineToolsStatus toolsStatus) {
        this.toolsStatus = toolsStatus;
    }
}
