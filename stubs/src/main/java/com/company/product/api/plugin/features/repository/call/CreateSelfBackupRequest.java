// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.repository.call;

public class CreateSelfBackupRequest extends RepositoryRequest {
    private String backupUuid;
    private String filePath;
    private byte[] metadata;
    private String timestamp;
    private String timestampDisplay;

    public String getBackupUuid() {
        return backupUuid;
    }

    public CreateSelfBackupRequest setBackupUuid(String backupUuid) {
        this.backupUuid = backupUuid;
        return this;
    }

    public String getFilePath() {
        return filePath;
    }

    public CreateSelfBackupRequest setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public CreateSelfBackupRequest setMetadata(byte[] metadata) {
        this.metadata = metadata;
        return this;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public CreateSelfBackupRequest setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getTimestampDisplay() {
        return timestampDisplay;
    }

    public CreateSelfBackupRequest setTimestampDisplay(String timestampDisplay) {
        this.timestampDisplay = timestampDisplay;
        return this;
    }
}
