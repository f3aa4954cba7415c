// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

public class CreateNetworkRequest {
    private VmwareHypervisorHostInfo host;
    private String name;

    public VmwareHypervisorHostInfo getHost() {
        return host;
    }

    public CreateNetworkRequest setHost(VmwareHypervisorHostInfo host) {
        this.host = host;
        return this;
    }

    public String getName() {
        return name;
    }

    public CreateNetworkRequest setName(String name) {
        this.name = name;
        return this;
    }
}
