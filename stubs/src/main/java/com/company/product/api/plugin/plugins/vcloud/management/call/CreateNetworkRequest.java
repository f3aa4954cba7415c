// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;

public class CreateNetworkRequest {
    private TargetHostInfo host;
    private String name;

    public TargetHostInfo getHost() {
        return host;
    }

    public CreateNetworkRequest setHost(TargetHostInfo host) {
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
