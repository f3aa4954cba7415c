// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

public class VmwarePluginSavepoint extends AbstractPluginSavepoint {
    private String hwVersion;
    private String hwUuid;
    private int coreCount;
    private long memorySize;

    public VmwarePluginSavepoint setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    public VmwarePluginSavepoint setHwUuid(String hwUuid) {
        this.hwUuid = hwUuid;
        return this;
    }

    public VmwarePluginSavepoint setCoreCount(int coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public VmwarePluginSavepoint setMemorySize(long memorySize) {
        this.memorySize = memorySize;
        return this;
    }
}
