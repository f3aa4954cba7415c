// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

public class PowerOnVmRequest {
    private VcloudHypervisorHostInfo host;
    private String morId;

    public VcloudHypervisorHostInfo getHost() {
        return host;
    }

    public PowerOnVmRequest setHost(VcloudHypervisorHostInfo host) {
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
