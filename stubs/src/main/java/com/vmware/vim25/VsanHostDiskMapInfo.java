// Stand-in for the vSphere SDK data object VsanHostDiskMapInfo (a plain class).
package com.vmware.vim25;

public class VsanHostDiskMapInfo extends DynamicData {
    public VsanHostDiskMapping mapping;

    public VsanHostDiskMapping getMapping() {
        return this.mapping;
    }

    public void setMapping(VsanHostDiskMapping mapping) {
        this.mapping = mapping;
    }

    public boolean mounted;

    public boolean isMounted() {
        return this.mounted;
    }

    public void setMounted(boolean mounted) {
        this.mounted = mounted;
    }
}
