// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.management.call;

import java.util.Map;

public class CreateNetworkResponse extends ManagementResponse {
    private Map<String, String> networks;

    public Map<String, String> getNetworks() {
        return networks;
    }

    public CreateNetworkResponse setNetworks(Map<String, String> networks) {
        this.networks = networks;
        return this;
    }
}
