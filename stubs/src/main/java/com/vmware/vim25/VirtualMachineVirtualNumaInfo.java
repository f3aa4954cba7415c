// Stand-in for the vSphere SDK data object VirtualMachineVirtualNumaInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineVirtualNumaInfo extends DynamicData {
    public Integer coresPerNumaNode;

    public Integer getCoresPerNumaNode() {
        return this.coresPerNumaNode;
    }

    public void setCoresPerNumaNode(Integer coresPerNumaNode) {
        this.coresPerNumaNode = coresPerNumaNode;
    }

    public Boolean autoCoresPerNumaNode;

    public Boolean isAutoCoresPerNumaNode() {
        return this.autoCoresPerNumaNode;
    }

    public void setAutoCoresPerNumaNode(Boolean autoCoresPerNumaNode) {
        this.autoCoresPerNumaNode = autoCoresPerNumaNode;
    }

    public Boolean vnumaOnCpuHotaddExposed;

    public Boolean isVnumaOnCpuHotaddExposed() {
        return this.vnumaOnCpuHotaddExposed;
    }

    public void setVnumaOnCpuHotaddExposed(Boolean vnumaOnCpuHotaddExposed) {
        this.vnumaOnCpuHotaddExposed = vnumaOnCpuHotaddExposed;
    }
}
