// Stand-in for the vSphere SDK data object VirtualDevice (a plain class).
package com.vmware.vim25;

public class VirtualDevice extends DynamicData {
    public int key;

    public int getKey() {
        return this.key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public Description deviceInfo;

    public Description getDeviceInfo() {
        return this.deviceInfo;
    }

    public void setDeviceInfo(Description deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public VirtualDeviceBackingInfo backing;

    public VirtualDeviceBackingInfo getBacking() {
        return this.backing;
    }

    public void setBacking(VirtualDeviceBackingInfo backing) {
        this.backing = backing;
    }

    public VirtualDeviceConnectInfo connectable;

    public VirtualDeviceConnectInfo getConnectable() {
        return this.connectable;
    }

    public void setConnectable(VirtualDeviceConnectInfo connectable) {
        this.connectable = connectable;
    }

    public VirtualDeviceBusSlotInfo slotInfo;

    public VirtualDeviceBusSlotInfo getSlotInfo() {
        return this.slotInfo;
    }

    public void setSlotInfo(VirtualDeviceBusSlotInfo slotInfo) {
        this.slotInfo = slotInfo;
    }

    public Integer controllerKey;

    public Integer getControllerKey() {
        return this.controllerKey;
    }

    public void setControllerKey(Integer controllerKey) {
        this.controllerKey = controllerKey;
    }

    public Integer unitNumber;

    public Integer getUnitNumber() {
        return this.unitNumber;
    }

    public void setUnitNumber(Integer unitNumber) {
        this.unitNumber = unitNumber;
    }

    public Integer numaNode;

    public Integer getNumaNode() {
        return this.numaNode;
    }

    public void setNumaNode(Integer numaNode) {
        this.numaNode = numaNode;
    }

    public VirtualDeviceDeviceGroupInfo deviceGroupInfo;

    public VirtualDeviceDeviceGroupInfo getDeviceGroupInfo() {
        return this.deviceGroupInfo;
    }

    public void setDeviceGroupInfo(VirtualDeviceDeviceGroupInfo deviceGroupInfo) {
        this.deviceGroupInfo = deviceGroupInfo;
    }
}
