// Stand-in for the vSphere SDK data object VirtualEthernetCardNetworkBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualEthernetCardNetworkBackingInfo extends VirtualDeviceDeviceBackingInfo {
    public ManagedObjectReference network;

    public ManagedObjectReference getNetwork() {
        return this.network;
    }

    public void setNetwork(ManagedObjectReference network) {
        this.network = network;
    }

    public Boolean inPassthroughMode;

    public Boolean isInPassthroughMode() {
        return this.inPassthroughMode;
    }

    public void setInPassthroughMode(Boolean inPassthroughMode) {
        this.inPassthroughMode = inPassthroughMode;
    }
}
