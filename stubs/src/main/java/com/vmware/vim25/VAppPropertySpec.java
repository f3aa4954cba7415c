// Stand-in for the vSphere SDK data object VAppPropertySpec (a plain class).
package com.vmware.vim25;

public class VAppPropertySpec extends ArrayUpdateSpec {
    public VAppPropertyInfo info;

    public VAppPropertyInfo getInfo() {
        return this.info;
    }

    public void setInfo(VAppPropertyInfo info) {
        this.info = info;
    }
}
