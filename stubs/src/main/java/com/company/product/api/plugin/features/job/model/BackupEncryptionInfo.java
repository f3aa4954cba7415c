// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

public class BackupEncryptionInfo {
    public static class DiskToken {
        private final int tag;
        private final String diskId;

        public DiskToken(int tag, String diskId) {
            this.tag = tag;
            this.diskId = diskId;
        }

        public int getTag() {
            return tag;
        }

        public String getDiskId() {
            return diskId;
        }
    }

    private final List<DiskToken> disks = new ArrayList<>();
    private ByteString hash;
    private String backupId;
    private int compressionFlag;
    private boolean useBackupEncryption;
    private boolean encryptedOnSource;
    private boolean encryptedOnTarget;
    private boolean changedEncryption;
    private boolean reEncrypted;
    private boolean switchedEncryption;

    public ByteString getHash() {
        return hash;
    }

    public void setHash(ByteString hash) {
        this.hash = hash;
    }

    public String getBackupId() {
        return backupId;
    }

    public void setBackupId(String backupId) {
        this.backupId = backupId;
    }

    public int getCompressionFlag() {
        return compressionFlag;
    }

    public void setCompressionFlag(int compressionFlag) {
        this.compressionFlag = compressionFlag;
    }

    public boolean isUseBackupEncryption() {
        return useBackupEncryption;
    }

    public void setUseBackupEncryption(boolean useBackupEncryption) {
        this.useBackupEncryption = useBackupEncryption;
    }

    public boolean isEncryptedOnSource() {
        return encryptedOnSource;
    }

    public void setEncryptedOnSource(boolean encryptedOnSource) {
        this.encryptedOnSource = encryptedOnSource;
    }

    public boolean isEncryptedOnTarget() {
        return encryptedOnTarget;
    }

    public void setEncryptedOnTarget(boolean encryptedOnTarget) {
        this.encryptedOnTarget = encryptedOnTarget;
    }

    public boolean isChangedEncryption() {
        return changedEncryption;
    }

    public void setChangedEncryption(boolean changedEncryption) {
        this.changedEncryption = changedEncryption;
    }

    public boolean isReEncrypted() {
        return reEncrypted;
    }

    public void setReEncrypted(boolean reEncrypted) {
        this.reEncrypted = reEncrypted;
    }

    public boolean isSwitchedEncryption() {
        return switchedEncryption;
    }

    public void setSwitchedEncryption(boolean switchedEncryption) {
        this.switchedEncryption = switchedEncryption;
    }

    public List<DiskToken> getDisks() {
        return disks;
    }

    public boolean hasEncryptedSource() {
        return encryptedOnSource;
    }
}
