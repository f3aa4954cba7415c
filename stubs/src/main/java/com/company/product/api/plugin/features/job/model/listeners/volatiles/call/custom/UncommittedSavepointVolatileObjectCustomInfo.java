// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

public class UncommittedSavepointVolatileObjectCustomInfo extends TransporterVolatileObjectCustomInfo {
    private String sourceType;
    private String storageUuid;
    private Long storageId;

    public UncommittedSavepointVolatileObjectCustomInfo(String sourceType, String storageUuid, Long storageId) {
        this.sourceType = sourceType;
        this.storageUuid = storageUuid;
        this.storageId = storageId;
    }
}
