// Stand-in for the vSphere SDK data object VAppOvfSectionSpec (a plain class).
package com.vmware.vim25;

public class VAppOvfSectionSpec extends ArrayUpdateSpec {
    public VAppOvfSectionInfo info;

    public VAppOvfSectionInfo getInfo() {
        return this.info;
    }

    public void setInfo(VAppOvfSectionInfo info) {
        this.info = info;
    }
}
