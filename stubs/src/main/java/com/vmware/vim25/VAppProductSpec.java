// Stand-in for the vSphere SDK data object VAppProductSpec (a plain class).
package com.vmware.vim25;

public class VAppProductSpec extends ArrayUpdateSpec {
    public VAppProductInfo info;

    public VAppProductInfo getInfo() {
        return this.info;
    }

    public void setInfo(VAppProductInfo info) {
        this.info = info;
    }
}
