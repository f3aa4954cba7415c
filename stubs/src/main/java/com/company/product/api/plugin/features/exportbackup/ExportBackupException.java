// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.exportbackup;

import com.company.product.api.plugin.misc.GenericException;

public class ExportBackupException extends GenericException {
    public enum ExportBackupFailureReason {
        TRANSPORTER_BACKUP_OBJECT_MISSING, TRANSPORTER_BACKUP_OBJECT_RP_MISSING, TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS, TRANSPORTER_BACKUP_REPOSITORY_IO, TRANSPORTER_BACKUP_REPOSITORY_NETWORK, TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE, TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING, TRANSPORTER_BACKUP_REPOSITORY_PERM, TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY, TRANSPORTER_DATA_TRANSFER_ERROR, TRANSPORTER_DISK_TARGET_GENERIC, TRANSPORTER_DISK_TARGET_IS_FULL, TRANSPORTER_PROXY_HOST_CONNECTION, TRANSPORTER_SOURCE_UNREADABLE, TRANSPORTER_TARGET_ALREADY_EXIST, TRANSPORTER_TARGET_OBJECT_WRONG_MODE
    }

    private final ExportBackupFailureReason reason;

    public ExportBackupException(ExportBackupFailureReason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public ExportBackupException(ExportBackupFailureReason reason, String message) {
        this(reason, message, null);
    }

    public ExportBackupException(String message) {
        this(null, message, null);
    }

    public ExportBackupException(ExportBackupFailureReason reason) {
        this(reason, null, null);
    }

    public ExportBackupFailureReason getReason() {
        return reason;
    }
}
