// Stand-in for the vSphere SDK data object VirtualDeviceDeviceGroupInfo (a plain class).
package com.vmware.vim25;

public class VirtualDeviceDeviceGroupInfo extends DynamicData {
    public int groupInstanceKey;

    public int getGroupInstanceKey() {
        return this.groupInstanceKey;
    }

    public void setGroupInstanceKey(int groupInstanceKey) {
        this.groupInstanceKey = groupInstanceKey;
    }

    public int sequenceId;

    public int getSequenceId() {
        return this.sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }
}
