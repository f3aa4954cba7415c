// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

public class CheckVddkRequest {
    private VmwareHypervisorHostInfo host;

    public VmwareHypervisorHostInfo getHost() {
        return host;
    }

    public CheckVddkRequest setHost(VmwareHypervisorHostInfo host) {
        this.host = host;
        return this;
    }
}
