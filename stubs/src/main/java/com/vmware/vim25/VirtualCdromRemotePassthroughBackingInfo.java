// Stand-in for the vSphere SDK data object VirtualCdromRemotePassthroughBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualCdromRemotePassthroughBackingInfo extends VirtualDeviceRemoteDeviceBackingInfo {
    public boolean exclusive;

    public boolean isExclusive() {
        return this.exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }
}
