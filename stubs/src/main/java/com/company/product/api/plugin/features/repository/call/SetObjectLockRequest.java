// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

public class SetObjectLockRequest extends RepositoryRequest {
    private String backupObjectUuid;
    private String savepointUuid;
    private Long retentionTimestamp;

    public String getBackupObjectUuid() {
        return backupObjectUuid;
    }

    public SetObjectLockRequest setBackupObjectUuid(String backupObjectUuid) {
        this.backupObjectUuid = backupObjectUuid;
        return this;
    }

    public String getSavepointUuid() {
        return savepointUuid;
    }

    public SetObjectLockRequest setSavepointUuid(String savepointUuid) {
        this.savepointUuid = savepointUuid;
        return this;
    }

    public Long getRetentionTimestamp() {
        return retentionTimestamp;
    }

    public SetObjectLockRequest setRetentionTimestamp(Long retentionTimestamp) {
        this.retentionTimestamp = retentionTimestamp;
        return this;
    }
}
