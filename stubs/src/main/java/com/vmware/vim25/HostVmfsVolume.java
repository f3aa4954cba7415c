// Stand-in for the vSphere SDK data object HostVmfsVolume (a plain class).
package com.vmware.vim25;

public class HostVmfsVolume extends DynamicData {
    public HostScsiDiskPartition[] extent;

    public HostScsiDiskPartition[] getExtent() {
        return this.extent;
    }

    public void setExtent(HostScsiDiskPartition[] extent) {
        this.extent = extent;
    }
}
