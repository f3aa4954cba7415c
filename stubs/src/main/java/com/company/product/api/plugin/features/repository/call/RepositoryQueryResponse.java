// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;

public class RepositoryQueryResponse extends RepositoryResponse {
    private String repository;
    private long free;
    private long capacity;
    private long allocated;
    private long consumed;
    private long deduplicated;
    private long uncompressed;
    private RepositoryConstants.DATA_STORAGE_TYPE dataStorageType;
    private RepositoryConstants.COMPRESSION compression;
    private boolean deduplication;
    private int compressionRatio;
    private int deduplicationRatio;
    private long lockTimestamp;
    private boolean consistent;
    private boolean maintenanceInterrupted;
    private boolean hasMetadataBackup;
    private Long logicalSize;
    private RepositoryConstants.IMMUTABILITY_CHECK immutabilityCheck;
    private String immutabilityCheckDetails;
    private RepositoryLockDetail lockDetail;

    public void setConsistent(boolean consistent) {
        this.consistent = consistent;
    }

    public void setMaintenanceInterrupted(boolean maintenanceInterrupted) {
        this.maintenanceInterrupted = maintenanceInterrupted;
    }

    public void setHasMetadataBackup(boolean hasMetadataBackup) {
        this.hasMetadataBackup = hasMetadataBackup;
    }

    public void setLogicalSize(Long logicalSize) {
        this.logicalSize = logicalSize;
    }

    public void setImmutabilityCheck(RepositoryConstants.IMMUTABILITY_CHECK immutabilityCheck) {
        this.immutabilityCheck = immutabilityCheck;
    }

    public void setImmutabilityCheckDetails(String immutabilityCheckDetails) {
        this.immutabilityCheckDetails = immutabilityCheckDetails;
    }

    public void setLockDetail(RepositoryLockDetail lockDetail) {
        this.lockDetail = lockDetail;
    }

    public RepositoryQueryResponse(RepositoryConstants.REPOSITORY_CALL_ERROR error) {
        super(error);
    }

    public RepositoryQueryResponse(String repository, long free, long capacity, long allocated, long consumed, long deduplicated,
            long uncompressed, RepositoryConstants.DATA_STORAGE_TYPE dataStorageType, RepositoryConstants.COMPRESSION compression,
            boolean deduplication, int compressionRatio, int deduplicationRatio, long lockTimestamp) {
        this.repository = repository;
        this.free = free;
        this.capacity = capacity;
        this.allocated = allocated;
        this.consumed = consumed;
        this.deduplicated = deduplicated;
        this.uncompressed = uncompressed;
        this.dataStorageType = dataStorageType;
        this.compression = compression;
        this.deduplication = deduplication;
        this.compressionRatio = compressionRatio;
        this.deduplicationRatio = deduplicationRatio;
        this.lockTimestamp = lockTimestamp;
    }

    public String getRepository() {
        return repository;
    }

    public long getCapacity() {
        return capacity;
    }

    public RepositoryConstants.DATA_STORAGE_TYPE getDataStorageType() {
        return dataStorageType;
    }

    public RepositoryConstants.COMPRESSION getCompression() {
        return compression;
    }
}
