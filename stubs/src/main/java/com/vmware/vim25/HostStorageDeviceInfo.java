// Stand-in for the vSphere SDK data object HostStorageDeviceInfo (a plain class).
package com.vmware.vim25;

public class HostStorageDeviceInfo extends DynamicData {
    public HostHostBusAdapter[] hostBusAdapter;

    public HostHostBusAdapter[] getHostBusAdapter() {
        return this.hostBusAdapter;
    }

    public void setHostBusAdapter(HostHostBusAdapter[] hostBusAdapter) {
        this.hostBusAdapter = hostBusAdapter;
    }

    public ScsiLun[] scsiLun;

    public ScsiLun[] getScsiLun() {
        return this.scsiLun;
    }

    public void setScsiLun(ScsiLun[] scsiLun) {
        this.scsiLun = scsiLun;
    }

    public HostScsiTopology scsiTopology;

    public HostScsiTopology getScsiTopology() {
        return this.scsiTopology;
    }

    public void setScsiTopology(HostScsiTopology scsiTopology) {
        this.scsiTopology = scsiTopology;
    }
}
