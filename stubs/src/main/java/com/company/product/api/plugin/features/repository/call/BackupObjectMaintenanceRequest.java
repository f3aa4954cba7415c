// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

public abstract class BackupObjectMaintenanceRequest extends RepositoryMaintenanceRequest {
    private String backupObjectUuid;

    public String getBackupObjectUuid() {
        return backupObjectUuid;
    }

    public BackupObjectMaintenanceRequest setBackupObjectUuid(String backupObjectUuid) {
        this.backupObjectUuid = backupObjectUuid;
        return this;
    }
}
