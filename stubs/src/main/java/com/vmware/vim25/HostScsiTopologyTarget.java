// Stand-in for the vSphere SDK data object HostScsiTopologyTarget (a plain class).
package com.vmware.vim25;

public class HostScsiTopologyTarget extends DynamicData {
    public String key;

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public HostScsiTopologyLun[] lun;

    public HostScsiTopologyLun[] getLun() {
        return this.lun;
    }

    public void setLun(HostScsiTopologyLun[] lun) {
        this.lun = lun;
    }

    public HostTargetTransport transport;

    public HostTargetTransport getTransport() {
        return this.transport;
    }

    public void setTransport(HostTargetTransport transport) {
        this.transport = transport;
    }
}
