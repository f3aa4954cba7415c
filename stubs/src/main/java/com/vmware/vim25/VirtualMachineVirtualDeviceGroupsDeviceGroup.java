// Stand-in for the vSphere SDK data object VirtualMachineVirtualDeviceGroupsDeviceGroup (a plain class).
package com.vmware.vim25;

public class VirtualMachineVirtualDeviceGroupsDeviceGroup extends DynamicData {
    public int groupInstanceKey;

    public int getGroupInstanceKey() {
        return this.groupInstanceKey;
    }

    public void setGroupInstanceKey(int groupInstanceKey) {
        this.groupInstanceKey = groupInstanceKey;
    }

    public Description deviceInfo;

    public Description getDeviceInfo() {
        return this.deviceInfo;
    }

    public void setDeviceInfo(Description deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
