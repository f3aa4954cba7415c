// Stand-in for the vSphere SDK data object VirtualPCIPassthroughDeviceBackingInfo (a plain class).
package com.vmware.vim25;

public class VirtualPCIPassthroughDeviceBackingInfo extends VirtualDeviceDeviceBackingInfo {
    public String id;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String deviceId;

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String systemId;

    public String getSystemId() {
        return this.systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public short vendorId;

    public short getVendorId() {
        return this.vendorId;
    }

    public void setVendorId(short vendorId) {
        this.vendorId = vendorId;
    }
}
