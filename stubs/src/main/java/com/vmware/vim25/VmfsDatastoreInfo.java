// Stand-in for the vSphere SDK data object VmfsDatastoreInfo (a plain class).
package com.vmware.vim25;

public class VmfsDatastoreInfo extends DatastoreInfo {
    public HostVmfsVolume vmfs;

    public HostVmfsVolume getVmfs() {
        return this.vmfs;
    }

    public void setVmfs(HostVmfsVolume vmfs) {
        this.vmfs = vmfs;
    }
}
