/*
 * Converts an ActionException into the exception types of two plugin features, export-backup and
 * FLR, based only on its failure reason. Export reasons listed in the switch map to a fixed export
 * reason, and every other reason becomes an exception built from the reason's message text. The
 * FLR conversion gives one reason a fixed FLR reason and uses the message text for the rest.
 * Neither conversion attaches the original exception as a cause.
 */
package com.ralvidex.nbr.controller.utils;

import com.company.product.api.plugin.features.exportbackup.ExportBackupException;
import com.company.product.api.plugin.features.exportbackup.ExportBackupException.ExportBackupFailureReason;
import com.company.product.api.plugin.features.flr.FlrException;
import com.company.product.api.plugin.features.flr.FlrException.FlrFailureReason;
import com.ralvidex.nbr.controller.execution.ActionException;

public class ExceptionConvertUtils
{
	public static ExportBackupException convertToExportBackupException(ActionException ex)
	{
		ExportBackupException exportBackupException;
		// Switching on a null reason throws NullPointerException.
		switch (ex.getReason())
		{
			case TRANSPORTER_BACKUP_REPOSITORY_PERM:
				exportBackupException = new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_PERM);
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
				exportBackupException = new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE);
				break;
			case TRANSPORTER_TARGET_OBJECT_WRONG_MODE:
				exportBackupException = new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_TARGET_OBJECT_WRONG_MODE);
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
				exportBackupException = new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS);
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
				exportBackupException = new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING);
				break;
			case TRANSPORTER_BACKUP_OBJECT_MISSING:
				exportBackupException = new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_OBJECT_MISSING);
				break;
			case TRANSPORTER_BACKUP_OBJECT_RP_MISSING:
				exportBackupException = new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_OBJECT_RP_MISSING);
				break;
			case TRANSPORTER_PROXY_HOST_CONNECTION:
				exportBackupException = new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_PROXY_HOST_CONNECTION);
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
				exportBackupException = new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_NETWORK);
				break;
			// Most cases keep the same constant name; this one and the two after it with a
			// different export name (TARGET_GENERIC and ALREADY_EXIST) map to constants named
			// TRANSPORTER_DISK_TARGET_IS_FULL, TRANSPORTER_DISK_TARGET_GENERIC and
			// TRANSPORTER_TARGET_ALREADY_EXIST.
			case TRANSPORTER_TARGET_OBJECT_IS_FULL:
				exportBackupException = new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_DISK_TARGET_IS_FULL);
				break;
			case TRANSPORTER_TARGET_OBJECT_GENERIC:
				exportBackupException = new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_DISK_TARGET_GENERIC);
				break;
			case TRANSPORTER_BACKUP_REPOSITORY_IO:
				exportBackupException = new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_IO);
				break;
			case TRANSPORTER_TARGET_OBJECT_ALREADY_EXIST:
				exportBackupException = new ExportBackupException(ExportBackupFailureReason.TRANSPORTER_TARGET_ALREADY_EXIST);
				break;
			default:
				// Unlisted reasons lose the structured reason and keep only its message text.
				exportBackupException = new ExportBackupException(ex.getReason().getMessage());
				break;
		}
		return exportBackupException;
	}

	public static FlrException convertToFlrException(ActionException ex)
	{
		FlrException flrException;
		// Only TRANSPORTER_SOURCE_OBJECT_IS_BUSY gets a structured FLR reason here,
		// TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT.
		if (ex.getReason() == ActionException.FailureReason.TRANSPORTER_SOURCE_OBJECT_IS_BUSY)
		{
			flrException = new FlrException(FlrFailureReason.TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT);
		}
		else
		{
			// Every other reason becomes an FlrException built from the reason's message text.
			flrException = new FlrException(ex.getReason().getMessage());
		}

		return flrException;
	}
}
