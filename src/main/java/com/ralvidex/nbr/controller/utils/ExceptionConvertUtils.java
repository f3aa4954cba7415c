/*
 * Translates the controller's ActionException failure reasons into the plugin API's
 * ExportBackupException and FlrException. The export mapping gives most transporter reasons a
 * same-named ExportBackupFailureReason, renames a few (target full and target generic become
 * disk-target reasons), and otherwise builds an exception from the reason's message text. The
 * share-export variant first folds the open and unreadable reasons into source-unreadable, then
 * delegates to the general export mapping. The FLR mapping recognises a handful of reasons and
 * attaches the original exception as cause only for the unreadable and internal-error cases.
 */
package com.ralvidex.nbr.controller.utils;

import com.company.product.api.plugin.features.exportbackup.ExportBackupException;
import com.company.product.api.plugin.features.exportbackup.ExportBackupException.ExportBackupFailureReason;
import com.company.product.api.plugin.features.flr.FlrException;
import com.ralvidex.nbr.controller.execution.ActionException;

public class ExceptionConvertUtils {
    /**
     * Dispatches on the ActionException reason; each listed case yields a typed failure reason
     * that callers can branch on.
     */
    public static ExportBackupException convertToExportBackupException(ActionException ex) {
        switch (ex.getReason()) {
        case TRANSPORTER_BACKUP_REPOSITORY_PERM:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_PERM);
        case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE);
        case TRANSPORTER_TARGET_OBJECT_WRONG_MODE:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_TARGET_OBJECT_WRONG_MODE);
        // Both credential reasons collapse into one API reason, so export callers cannot tell a
        // credentials conflict from bad credentials.
        case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
        case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS);
        case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING);
        case TRANSPORTER_BACKUP_OBJECT_MISSING:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_OBJECT_MISSING);
        case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_OBJECT_RP_MISSING);
        case TRANSPORTER_PROXY_HOST_CONNECTION:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_PROXY_HOST_CONNECTION);
        case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_NETWORK);
        case TRANSPORTER_TARGET_OBJECT_IS_FULL:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_DISK_TARGET_IS_FULL);
        case TRANSPORTER_TARGET_OBJECT_GENERIC:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_DISK_TARGET_GENERIC);
        case TRANSPORTER_BACKUP_REPOSITORY_IO:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_IO);
        case TRANSPORTER_TARGET_OBJECT_ALREADY_EXIST:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_TARGET_ALREADY_EXIST);
        case TRANSPORTER_DATA_TRANSFER_ERROR:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_DATA_TRANSFER_ERROR);
        case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY);
        case TRANSPORTER_SOURCE_OBJECT_UNREADABLE:
            return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_SOURCE_UNREADABLE);
        // Any reason without its own case loses its type here: the result carries only the
        // reason's message string, and the original exception is not attached as cause.
        default:
            return new ExportBackupException(ex.getReason().getMessage());
        }
    }

    /**
     * Used for exporting FLR content to a share, where open failures on either side are reported
     * the same way as an unreadable source.
     */
    public static ExportBackupException convertFlrExportToShareException(ActionException ex) {
        switch (ex.getReason()) {
            case TRANSPORTER_SOURCE_OBJECT_UNREADABLE:
            case TRANSPORTER_SOURCE_OBJECT_OPEN:
            // Without these cases, SOURCE_OBJECT_OPEN and TARGET_OBJECT_OPEN would fall through to
            // the message-only default of convertToExportBackupException.
            case TRANSPORTER_TARGET_OBJECT_OPEN:
                return new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_SOURCE_UNREADABLE);
            default:
                return convertToExportBackupException(ex);
        }
    }

    public static FlrException convertToFlrException(ActionException ex) {
        // A busy source is reported to FLR callers as an unsupported format rather than under a
        // busy reason.
        if (ex.getReason() == ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_IS_BUSY) {
            return new FlrException(FlrException.FlrFailureReason.TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT);
        } else if (ex.getReason() == ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_OPEN
                || ex.getReason() == ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_UNREADABLE) {
            // Unlike the final branch, this keeps the message, the original exception as cause and
            // a typed reason together.
            return new FlrException(ex.getReason().getMessage(), ex, FlrException.FlrFailureReason.TRANSPORTER_SOURCE_UNREADABLE);
        } else if (ex.getReason() == ActionException.FailureReason.INTERNAL_ERROR) {
            return new FlrException(ex.getReason().getMessage(), ex, FlrException.FlrFailureReason.INTERNAL_ERROR);
        } else {
            // Every other reason becomes a message-only FlrException with no cause and no typed
            // reason.
            return new FlrException(ex.getReason().getMessage());
        }
    }
}
