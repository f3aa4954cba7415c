// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.repository.model;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;

import java.util.List;

import org.joda.time.DateTime;

/** One savepoint of a Hyper-V VM backup, with the VM's hardware at that time. */
public class HypervPluginSavepoint extends AbstractPluginSavepoint {
    private String hwVersion;
    private String hwUuid;
    private int coreCount;
    private String vmGeneration;
    private long memorySize;

    public String getHwVersion() {
        return hwVersion;
    }

    public HypervPluginSavepoint setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
        return this;
    }

    public String getHwUuid() {
        return hwUuid;
    }

    public HypervPluginSavepoint setHwUuid(String hwUuid) {
        this.hwUuid = hwUuid;
        return this;
    }

    public int getCoreCount() {
        return coreCount;
    }

    public HypervPluginSavepoint setCoreCount(int coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public String getVmGeneration() {
        return vmGeneration;
    }

    public HypervPluginSavepoint setVmGeneration(String vmGeneration) {
        this.vmGeneration = vmGeneration;
        return this;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public HypervPluginSavepoint setMemorySize(long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    @Override
    public HypervPluginSavepoint setUncompressedSize(long uncompressedSize) {
        super.setUncompressedSize(uncompressedSize);
        return this;
    }

    @Override
    public HypervPluginSavepoint setUuid(String uuid) {
        super.setUuid(uuid);
        return this;
    }

    @Override
    public HypervPluginSavepoint setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public HypervPluginSavepoint setCreated(DateTime created) {
        super.setCreated(created);
        return this;
    }

    @Override
    public HypervPluginSavepoint setType(RepositoryConstants.SAVEPOINT_TYPE type) {
        super.setType(type);
        return this;
    }

    @Override
    public HypervPluginSavepoint setVirtualDisks(List<PboDisk> virtualDisks) {
        super.setVirtualDisks(virtualDisks);
        return this;
    }

    @Override
    public HypervPluginSavepoint setVirtualNics(List<PboNic> virtualNics) {
        super.setVirtualNics(virtualNics);
        return this;
    }

    @Override
    public HypervPluginSavepoint setSourceItemMetadata(byte[] sourceItemMetadata) {
        super.setSourceItemMetadata(sourceItemMetadata);
        return this;
    }

    @Override
    public HypervPluginSavepoint setConsumedSize(long consumedSize) {
        super.setConsumedSize(consumedSize);
        return this;
    }
}
