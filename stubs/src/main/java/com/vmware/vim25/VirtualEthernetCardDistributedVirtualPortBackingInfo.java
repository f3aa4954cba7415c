// Stand-in for the vSphere SDK data object VirtualEthernetCardDistributedVirtualPortBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualEthernetCardDistributedVirtualPortBackingInfo extends VirtualDeviceBackingInfo {
    public DistributedVirtualSwitchPortConnection port;

    public DistributedVirtualSwitchPortConnection getPort() {
        return this.port;
    }

    public void setPort(DistributedVirtualSwitchPortConnection port) {
        this.port = port;
    }
}
