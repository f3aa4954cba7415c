// Stand-in for the vSphere SDK data object HostScsiTopologyLun (a plain class).
package com.vmware.vim25;

public class HostScsiTopologyLun extends DynamicData {
    public String key;

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int lun;

    public int getLun() {
        return this.lun;
    }

    public void setLun(int lun) {
        this.lun = lun;
    }

    public String scsiLun;

    public String getScsiLun() {
        return this.scsiLun;
    }

    public void setScsiLun(String scsiLun) {
        this.scsiLun = scsiLun;
    }
}
