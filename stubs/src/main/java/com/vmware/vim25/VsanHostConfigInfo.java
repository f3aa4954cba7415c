// Stand-in for the vSphere SDK data object VsanHostConfigInfo (a plain class).
package com.vmware.vim25;

public class VsanHostConfigInfo extends DynamicData {
    public Boolean enabled;

    public Boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public VsanHostConfigInfoStorageInfo storageInfo;

    public VsanHostConfigInfoStorageInfo getStorageInfo() {
        return this.storageInfo;
    }

    public void setStorageInfo(VsanHostConfigInfoStorageInfo storageInfo) {
        this.storageInfo = storageInfo;
    }

    public VsanHostConfigInfoClusterInfo clusterInfo;

    public VsanHostConfigInfoClusterInfo getClusterInfo() {
        return this.clusterInfo;
    }

    public void setClusterInfo(VsanHostConfigInfoClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }
}
