// Stand-in for the vSphere SDK data object HostScsiDiskPartition (a plain class).
package com.vmware.vim25;

public class HostScsiDiskPartition extends DynamicData {
    public String diskName;

    public String getDiskName() {
        return this.diskName;
    }

    public void setDiskName(String diskName) {
        this.diskName = diskName;
    }

    public int partition;

    public int getPartition() {
        return this.partition;
    }

    public void setPartition(int partition) {
        this.partition = partition;
    }
}
