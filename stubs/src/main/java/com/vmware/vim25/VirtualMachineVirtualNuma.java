// Stand-in for the vSphere SDK data object VirtualMachineVirtualNuma (a plain class).
package com.vmware.vim25;

public class VirtualMachineVirtualNuma extends DynamicData {
    public Integer coresPerNumaNode;

    public Integer getCoresPerNumaNode() {
        return this.coresPerNumaNode;
    }

    public void setCoresPerNumaNode(Integer coresPerNumaNode) {
        this.coresPerNumaNode = coresPerNumaNode;
    }

    public Boolean exposeVnumaOnCpuHotadd;

    public Boolean isExposeVnumaOnCpuHotadd() {
        return this.exposeVnumaOnCpuHotadd;
    }

    public void setExposeVnumaOnCpuHotadd(Boolean exposeVnumaOnCpuHotadd) {
        this.exposeVnumaOnCpuHotadd = exposeVnumaOnCpuHotadd;
    }
}
