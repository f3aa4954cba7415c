// Stand-in for the vSphere SDK data object VirtualMachineVirtualDeviceGroups (a plain class).
package com.vmware.vim25;

public class VirtualMachineVirtualDeviceGroups extends DynamicData {
    public VirtualMachineVirtualDeviceGroupsDeviceGroup[] deviceGroup;

    public VirtualMachineVirtualDeviceGroupsDeviceGroup[] getDeviceGroup() {
        return this.deviceGroup;
    }

    public void setDeviceGroup(VirtualMachineVirtualDeviceGroupsDeviceGroup[] deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public VirtualMachineVirtualDeviceGroupsDeviceGroup getDeviceGroup(int i) {
        return this.deviceGroup[i];
    }

    public int getDeviceGroupLength() {
        return null == this.deviceGroup ? 0 : this.deviceGroup.length;
    }
}
