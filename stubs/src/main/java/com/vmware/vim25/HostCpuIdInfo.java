// Stand-in for the vSphere SDK data object HostCpuIdInfo (a plain class).
package com.vmware.vim25;

public class HostCpuIdInfo extends DynamicData {
    public int level;

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String vendor;

    public String getVendor() {
        return this.vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String eax;

    public String getEax() {
        return this.eax;
    }

    public void setEax(String eax) {
        this.eax = eax;
    }

    public String ebx;

    public String getEbx() {
        return this.ebx;
    }

    public void setEbx(String ebx) {
        this.ebx = ebx;
    }

    public String ecx;

    public String getEcx() {
        return this.ecx;
    }

    public void setEcx(String ecx) {
        this.ecx = ecx;
    }

    public String edx;

    public String getEdx() {
        return this.edx;
    }

    public void setEdx(String edx) {
        this.edx = edx;
    }
}
