// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.listeners;

import com.company.product.api.plugin.features.job.model.StatefulJob;

public interface JobSavepointMetadataListener {
    byte[] updateBackupEncryptionInfo(StatefulJob job, String savepointMetadata);

    byte[] updateExpiredDate(String savepointMetadata, long extendedExpiredDate);

    /** The director's keeping of a savepoint's metadata where it has nothing to add: the metadata stays as the plug-in gives it. */
    class Kept implements JobSavepointMetadataListener {
        @Override
        public byte[] updateBackupEncryptionInfo(StatefulJob job, String savepointMetadata) {
            return savepointMetadata.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }

        @Override
        public byte[] updateExpiredDate(String savepointMetadata, long extendedExpiredDate) {
            return savepointMetadata.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
