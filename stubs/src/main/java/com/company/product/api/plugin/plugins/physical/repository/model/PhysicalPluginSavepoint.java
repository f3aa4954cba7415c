// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class PhysicalPluginSavepoint extends AbstractPluginSavepoint {
    private String biosGuid;
    private int coreCount;
    private long memorySize;
    private String os;

    public PhysicalPluginSavepoint setBiosGuid(String biosGuid) {
        this.biosGuid = biosGuid;
        return this;
    }

    public PhysicalPluginSavepoint setCoreCount(int coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public PhysicalPluginSavepoint setMemorySize(long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    public PhysicalPluginSavepoint setOs(String os) {
        this.os = os;
        return this;
    }
}
