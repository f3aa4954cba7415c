// Stand-in for the vSphere SDK data object VirtualMachineCpuIdInfoSpec (a plain class).
package com.vmware.vim25;

public class VirtualMachineCpuIdInfoSpec extends ArrayUpdateSpec {
    public HostCpuIdInfo info;

    public HostCpuIdInfo getInfo() {
        return this.info;
    }

    public void setInfo(HostCpuIdInfo info) {
        this.info = info;
    }
}
