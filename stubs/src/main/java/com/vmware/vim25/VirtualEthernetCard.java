// Stand-in for the vSphere SDK data object VirtualEthernetCard (a plain class).
package com.vmware.vim25;

public class VirtualEthernetCard extends VirtualDevice {
    public String addressType;

    public String getAddressType() {
        return this.addressType;
    }

    public void setAddressType(String addressType) {
        this.addressType = addressType;
    }

    public String macAddress;

    public String getMacAddress() {
        return this.macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Boolean wakeOnLanEnabled;

    public Boolean isWakeOnLanEnabled() {
        return this.wakeOnLanEnabled;
    }

    public void setWakeOnLanEnabled(Boolean wakeOnLanEnabled) {
        this.wakeOnLanEnabled = wakeOnLanEnabled;
    }

    public VirtualEthernetCardResourceAllocation resourceAllocation;

    public VirtualEthernetCardResourceAllocation getResourceAllocation() {
        return this.resourceAllocation;
    }

    public void setResourceAllocation(VirtualEthernetCardResourceAllocation resourceAllocation) {
        this.resourceAllocation = resourceAllocation;
    }

    public Boolean uptCompatibilityEnabled;

    public Boolean isUptCompatibilityEnabled() {
        return this.uptCompatibilityEnabled;
    }

    public void setUptCompatibilityEnabled(Boolean uptCompatibilityEnabled) {
        this.uptCompatibilityEnabled = uptCompatibilityEnabled;
    }

    public String externalId;

    public String getExternalId() {
        return this.externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
}
