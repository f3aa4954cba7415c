// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.listeners;

import com.company.product.api.plugin.features.job.model.StatefulJob;

public interface JobSavepointMetadataListener {
    byte[] updateBackupEncryptionInfo(StatefulJob job, String savepointMetadata);

    byte[] updateExpiredDate(String savepointMetadata, long extendedExpiredDate);
}
