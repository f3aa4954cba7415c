// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

/** A savepoint of an AHV VM backup, with the VM hardware it had. */
public class NutanixPluginSavepoint extends AbstractPluginSavepoint {
    private String hwVersion;
    private String hwUuid;
    private int coreCount;
    private long memorySize;

    public String getHwVersion() {
        return hwVersion;
    }

    public NutanixPluginSavepoint setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    public String getHwUuid() {
        return hwUuid;
    }

    public NutanixPluginSavepoint setHwUuid(String hwUuid) {
        this.hwUuid = hwUuid;
        return this;
    }

    public int getCoreCount() {
        return coreCount;
    }

    public NutanixPluginSavepoint setCoreCount(int coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public NutanixPluginSavepoint setMemorySize(long memorySize) {
        this.memorySize = memorySize;
        return this;
    }
}
