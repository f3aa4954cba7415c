// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.proxmox.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class ProxmoxPluginSavepoint extends AbstractPluginSavepoint {
    private String hwVersion;
    private String hwUuid;
    private int coreCount;
    private long memorySize;

    public ProxmoxPluginSavepoint setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    public ProxmoxPluginSavepoint setHwUuid(String hwUuid) {
        this.hwUuid = hwUuid;
        return this;
    }

    public ProxmoxPluginSavepoint setCoreCount(int coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public ProxmoxPluginSavepoint setMemorySize(long memorySize) {
        this.memorySize = memorySize;
        return this;
    }
}
