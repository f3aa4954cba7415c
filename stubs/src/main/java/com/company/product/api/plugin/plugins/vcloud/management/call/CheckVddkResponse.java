// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.management.call;

public class CheckVddkResponse extends ManagementResponse {
    private boolean supported;

    public boolean isSupported() {
        return supported;
    }

    public CheckVddkResponse setSupported(boolean supported) {
        this.supported = supported;
        return this;
    }
}
