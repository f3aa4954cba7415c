// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import java.util.List;
import org.joda.time.DateTime;

public abstract class AbstractPluginSavepoint {
    private String uuid;
    private String name;
    private DateTime created;
    private DateTime retainUntilDate;
    private long consumedSize;
    private long uncompressedSize;
    private List<PboDisk> virtualDisks;
    private List<PboNic> virtualNics;
    private boolean last;
    private Integer blockSize;
    private RepositoryConstants.SAVEPOINT_QUALITY quality;
    private RepositoryConstants.SAVEPOINT_TYPE type;
    private String internalSavepointIdentifier;
    private String previousSavepointUuid;
    private byte[] sourceItemMetadata;

    public String getUuid() {
        return uuid;
    }

    public AbstractPluginSavepoint setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public AbstractPluginSavepoint setName(String name) {
        this.name = name;
        return this;
    }

    public AbstractPluginSavepoint setCreated(DateTime created) {
        this.created = created;
        return this;
    }

    public AbstractPluginSavepoint setRetainUntilDate(DateTime retainUntilDate) {
        this.retainUntilDate = retainUntilDate;
        return this;
    }

    public long getConsumedSize() {
        return consumedSize;
    }

    public AbstractPluginSavepoint setConsumedSize(long consumedSize) {
        this.consumedSize = consumedSize;
        return this;
    }

    public long getUncompressedSize() {
        return uncompressedSize;
    }

    public AbstractPluginSavepoint setUncompressedSize(long uncompressedSize) {
        this.uncompressedSize = uncompressedSize;
        return this;
    }

    public AbstractPluginSavepoint setVirtualDisks(List<PboDisk> virtualDisks) {
        this.virtualDisks = virtualDisks;
        return this;
    }

    public AbstractPluginSavepoint setVirtualNics(List<PboNic> virtualNics) {
        this.virtualNics = virtualNics;
        return this;
    }

    public AbstractPluginSavepoint setLast(boolean last) {
        this.last = last;
        return this;
    }

    public AbstractPluginSavepoint setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    public AbstractPluginSavepoint setQuality(RepositoryConstants.SAVEPOINT_QUALITY quality) {
        this.quality = quality;
        return this;
    }

    public AbstractPluginSavepoint setType(RepositoryConstants.SAVEPOINT_TYPE type) {
        this.type = type;
        return this;
    }

    public String getInternalSavepointIdentifier() {
        return internalSavepointIdentifier;
    }

    public AbstractPluginSavepoint setInternalSavepointIdentifier(String internalSavepointIdentifier) {
        this.internalSavepointIdentifier = internalSavepointIdentifier;
        return this;
    }

    public AbstractPluginSavepoint setPreviousSavepointUuid(String previousSavepointUuid) {
        this.previousSavepointUuid = previousSavepointUuid;
        return this;
    }

    public AbstractPluginSavepoint setSourceItemMetadata(byte[] sourceItemMetadata) {
        this.sourceItemMetadata = sourceItemMetadata;
        return this;
    }
}
