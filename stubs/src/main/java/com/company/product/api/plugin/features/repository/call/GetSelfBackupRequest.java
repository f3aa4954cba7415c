// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

import java.io.File;

public class GetSelfBackupRequest extends RepositoryRequest {
    private String backupUuid;
    private String recoveryPointUuid;
    private File targetFile;

    public String getBackupUuid() {
        return backupUuid;
    }

    public GetSelfBackupRequest setBackupUuid(String backupUuid) {
        this.backupUuid = backupUuid;
        return this;
    }

    public String getRecoveryPointUuid() {
        return recoveryPointUuid;
    }

    public GetSelfBackupRequest setRecoveryPointUuid(String recoveryPointUuid) {
        this.recoveryPointUuid = recoveryPointUuid;
        return this;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public GetSelfBackupRequest setTargetFile(File targetFile) {
        this.targetFile = targetFile;
        return this;
    }
}
