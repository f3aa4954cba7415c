// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.management.call;

public class CheckSshResponse extends ManagementResponse {
    private boolean supported;

    public boolean isSupported() {
        return supported;
    }

    public CheckSshResponse setSupported(boolean supported) {
        this.supported = supported;
        return this;
    }
}
