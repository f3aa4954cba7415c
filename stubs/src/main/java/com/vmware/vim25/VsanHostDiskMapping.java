// Stand-in for the vSphere SDK data object VsanHostDiskMapping (a plain class).
package com.vmware.vim25;

public class VsanHostDiskMapping extends DynamicData {
    public HostScsiDisk ssd;

    public HostScsiDisk getSsd() {
        return this.ssd;
    }

    public void setSsd(HostScsiDisk ssd) {
        this.ssd = ssd;
    }

    public HostScsiDisk[] nonSsd;

    public HostScsiDisk[] getNonSsd() {
        return this.nonSsd;
    }

    public void setNonSsd(HostScsiDisk[] nonSsd) {
        this.nonSsd = nonSsd;
    }
}
