// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

public class RepositoryRepairRequest extends RepositoryRequest {
    private String backupObjectUuid;
    private boolean deleteNonRecoverableObject;
    private boolean overwriteRecoveredBackupObject;
    private boolean overwriteRepositoryMetadata;

    public String getBackupObjectUuid() {
        return backupObjectUuid;
    }

    public RepositoryRepairRequest setBackupObjectUuid(String backupObjectUuid) {
        this.backupObjectUuid = backupObjectUuid;
        return this;
    }

    public boolean isDeleteNonRecoverableObject() {
        return deleteNonRecoverableObject;
    }

    public RepositoryRepairRequest setDeleteNonRecoverableObject(boolean deleteNonRecoverableObject) {
        this.deleteNonRecoverableObject = deleteNonRecoverableObject;
        return this;
    }

    public boolean isOverwriteRecoveredBackupObject() {
        return overwriteRecoveredBackupObject;
    }

    public RepositoryRepairRequest setOverwriteRecoveredBackupObject(boolean overwriteRecoveredBackupObject) {
        this.overwriteRecoveredBackupObject = overwriteRecoveredBackupObject;
        return this;
    }

    public boolean isOverwriteRepositoryMetadata() {
        return overwriteRepositoryMetadata;
    }

    public RepositoryRepairRequest setOverwriteRepositoryMetadata(boolean overwriteRepositoryMetadata) {
        this.overwriteRepositoryMetadata = overwriteRepositoryMetadata;
        return this;
    }
}
