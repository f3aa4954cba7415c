// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class VcloudPluginSavepoint extends AbstractPluginSavepoint {
    private String hwVersion;
    private String hwUuid;
    private int coreCount;
    private long memorySize;

    public VcloudPluginSavepoint setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    public VcloudPluginSavepoint setHwUuid(String hwUuid) {
        this.hwUuid = hwUuid;
        return this;
    }

    public VcloudPluginSavepoint setCoreCount(int coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public VcloudPluginSavepoint setMemorySize(long memorySize) {
        this.memorySize = memorySize;
        return this;
    }
}
