// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

public class ReleaseBackupVolatileObjectCustomInfo extends TransporterVolatileObjectCustomInfo {
    private String storageUuid;
    private Long storageId;

    public ReleaseBackupVolatileObjectCustomInfo(String storageUuid, Long storageId) {
        this.storageUuid = storageUuid;
        this.storageId = storageId;
    }

    public String getStorageUuid() {
        return storageUuid;
    }

    public Long getStorageId() {
        return storageId;
    }
}
