// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

public class DestroyVmRequest {
    private VmwareHypervisorHostInfo host;
    private String morId;

    public VmwareHypervisorHostInfo getHost() {
        return host;
    }

    public DestroyVmRequest setHost(VmwareHypervisorHostInfo host) {
        this.host = host;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public DestroyVmRequest setMorId(String morId) {
        this.morId = morId;
        return this;
    }
}
