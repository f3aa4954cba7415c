// Stand-in for the vSphere SDK data object VAppIPAssignmentInfo (a plain class).
package com.vmware.vim25;

public class VAppIPAssignmentInfo extends DynamicData {
    public String[] supportedAllocationScheme;

    public String[] getSupportedAllocationScheme() {
        return this.supportedAllocationScheme;
    }

    public void setSupportedAllocationScheme(String[] supportedAllocationScheme) {
        this.supportedAllocationScheme = supportedAllocationScheme;
    }

    public String ipAllocationPolicy;

    public String getIpAllocationPolicy() {
        return this.ipAllocationPolicy;
    }

    public void setIpAllocationPolicy(String ipAllocationPolicy) {
        this.ipAllocationPolicy = ipAllocationPolicy;
    }

    public String[] supportedIpProtocol;

    public String[] getSupportedIpProtocol() {
        return this.supportedIpProtocol;
    }

    public void setSupportedIpProtocol(String[] supportedIpProtocol) {
        this.supportedIpProtocol = supportedIpProtocol;
    }

    public String ipProtocol;

    public String getIpProtocol() {
        return this.ipProtocol;
    }

    public void setIpProtocol(String ipProtocol) {
        this.ipProtocol = ipProtocol;
    }
}
