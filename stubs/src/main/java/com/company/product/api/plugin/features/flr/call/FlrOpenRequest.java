// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import java.util.List;

public class FlrOpenRequest extends Request {
    public enum APPLICATION_TYPE {
        EXCHANGE, MS_AD, MS_SQL
    }

    private BackupEncryptionInfo backupEncryptionInfo;
    private APPLICATION_TYPE applicationType;
    private int operationTimeout;
    private List<String> originalDriveUuids;
    private ItemProgressListener progressListener;
    private boolean scanForApplicationDatabases;

    public BackupEncryptionInfo getBackupEncryptionInfo() {
        return backupEncryptionInfo;
    }

    public FlrOpenRequest setBackupEncryptionInfo(BackupEncryptionInfo backupEncryptionInfo) {
        this.backupEncryptionInfo = backupEncryptionInfo;
        return this;
    }

    public APPLICATION_TYPE getApplicationType() {
        return applicationType;
    }

    public FlrOpenRequest setApplicationType(APPLICATION_TYPE applicationType) {
        this.applicationType = applicationType;
        return this;
    }

    public int getOperationTimeout() {
        return operationTimeout;
    }

    public FlrOpenRequest setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
        return this;
    }

    public List<String> getOriginalDriveUuids() {
        return originalDriveUuids;
    }

    public FlrOpenRequest setOriginalDriveUuids(List<String> originalDriveUuids) {
        this.originalDriveUuids = originalDriveUuids;
        return this;
    }

    public ItemProgressListener getProgressListener() {
        return progressListener;
    }

    public FlrOpenRequest setProgressListener(ItemProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public boolean isScanForApplicationDatabases() {
        return scanForApplicationDatabases;
    }

    public FlrOpenRequest setScanForApplicationDatabases(boolean scanForApplicationDatabases) {
        this.scanForApplicationDatabases = scanForApplicationDatabases;
        return this;
    }
}
