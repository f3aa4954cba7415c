// Stand-in for the vSphere SDK data object OpaqueNetworkSummary (a plain class).
package com.vmware.vim25;

public class OpaqueNetworkSummary extends NetworkSummary {
    public String opaqueNetworkId;

    public String getOpaqueNetworkId() {
        return this.opaqueNetworkId;
    }

    public void setOpaqueNetworkId(String opaqueNetworkId) {
        this.opaqueNetworkId = opaqueNetworkId;
    }

    public String opaqueNetworkType;

    public String getOpaqueNetworkType() {
        return this.opaqueNetworkType;
    }

    public void setOpaqueNetworkType(String opaqueNetworkType) {
        this.opaqueNetworkType = opaqueNetworkType;
    }
}
