// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model;

public interface BackupEncryptionJob {
    BackupEncryptionInfo getBackupEncryptionInfo();
}
