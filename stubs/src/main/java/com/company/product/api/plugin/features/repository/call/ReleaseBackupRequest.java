// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

public class ReleaseBackupRequest extends RepositoryRequest {
    private String backupUuid;
    private String savepointUuid;

    public String getBackupUuid() {
        return backupUuid;
    }

    public ReleaseBackupRequest setBackupUuid(String backupUuid) {
        this.backupUuid = backupUuid;
        return this;
    }

    public String getSavepointUuid() {
        return savepointUuid;
    }

    public ReleaseBackupRequest setSavepointUuid(String savepointUuid) {
        this.savepointUuid = savepointUuid;
        return this;
    }
}
