// Stand-in for the vSphere SDK data object VsanHostConfigInfoClusterInfo (a plain class).
package com.vmware.vim25;

public class VsanHostConfigInfoClusterInfo extends DynamicData {
    public String uuid;

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
