// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

public class PowerOnVmRequest {
    private VmwareHypervisorHostInfo host;
    private String morId;

    public VmwareHypervisorHostInfo getHost() {
        return host;
    }

    public PowerOnVmRequest setHost(VmwareHypervisorHostInfo host) {
        this.host = host;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public PowerOnVmRequest setMorId(String morId) {
        this.morId = morId;
        return this;
    }
}
