// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vme.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class VmePluginSavepoint extends AbstractPluginSavepoint {
    private String hwUuid;
    private int coreCount;
    private long memorySize;
    private String checkpointName;

    public VmePluginSavepoint setHwUuid(String hwUuid) {
        this.hwUuid = hwUuid;
        return this;
    }

    public VmePluginSavepoint setCoreCount(int coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public VmePluginSavepoint setMemorySize(long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    public VmePluginSavepoint setCheckpointName(String checkpointName) {
        this.checkpointName = checkpointName;
        return this;
    }
}
