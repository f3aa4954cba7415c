// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

public class UpdateSavepointMetadataRequest extends RepositoryRequest {
    private String backupObjectId;
    private String savepointId;
    private byte[] metadata;

    public String getBackupObjectId() {
        return backupObjectId;
    }

    public UpdateSavepointMetadataRequest setBackupObjectId(String backupObjectId) {
        this.backupObjectId = backupObjectId;
        return this;
    }

    public String getSavepointId() {
        return savepointId;
    }

    public UpdateSavepointMetadataRequest setSavepointId(String savepointId) {
        this.savepointId = savepointId;
        return this;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public UpdateSavepointMetadataRequest setMetadata(byte[] metadata) {
        this.metadata = metadata;
        return this;
    }
}
