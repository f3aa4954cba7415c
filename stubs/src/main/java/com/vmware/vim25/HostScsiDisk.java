// Stand-in for the vSphere SDK data object HostScsiDisk (a plain class).
package com.vmware.vim25;

public class HostScsiDisk extends ScsiLun {
    public String canonicalName;

    public String getCanonicalName() {
        return this.canonicalName;
    }

    public void setCanonicalName(String canonicalName) {
        this.canonicalName = canonicalName;
    }
}
