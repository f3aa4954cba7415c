// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.SectorSizeAware;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

public class BackupCopyJob extends StatefulJob implements BackupEncryptionJob, SupportsProfiling, BlockSizeAware, SectorSizeAware {
    private Integer blockSize;
    private Integer sectorSize;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TransporterHostInfo sourceProxyTransporter;
    private TransporterHostInfo targetProxyTransporter;
    private PluginBackupDataStorage sourceBackupDataStorage;
    private PluginBackupDataStorage targetBackupDataStorage;
    private JobObjectInfo sourceBackupObject;
    private AbstractPluginBackupObject targetBackupObject;
    private AbstractPluginBackupObject.SOURCE_TYPE sourceType;
    private String sourceSavepointIdentifier;
    private String internalSourceIdentifier;
    private String previousTargetSavepointIdentifier;
    private String customTargetBackupUuid;
    private byte[] sourceSavepointMetadata;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private BackupEncryptionInfo backupEncryptionInfo;
    private long bandwidthLimit;
    private int disksToProcess;
    private boolean fullBackup;
    private boolean nextSavepoint;
    private boolean encryptData;
    private boolean profilingEnabled;

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public void setSourceTransporter(TransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
    }

    public TransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public void setTargetTransporter(TransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
    }

    public TransporterHostInfo getSourceProxyTransporter() {
        return sourceProxyTransporter;
    }

    public void setSourceProxyTransporter(TransporterHostInfo sourceProxyTransporter) {
        this.sourceProxyTransporter = sourceProxyTransporter;
    }

    public TransporterHostInfo getTargetProxyTransporter() {
        return targetProxyTransporter;
    }

    public void setTargetProxyTransporter(TransporterHostInfo targetProxyTransporter) {
        this.targetProxyTransporter = targetProxyTransporter;
    }

    public PluginBackupDataStorage getSourceBackupDataStorage() {
        return sourceBackupDataStorage;
    }

    public void setSourceBackupDataStorage(PluginBackupDataStorage sourceBackupDataStorage) {
        this.sourceBackupDataStorage = sourceBackupDataStorage;
    }

    public PluginBackupDataStorage getTargetBackupDataStorage() {
        return targetBackupDataStorage;
    }

    public void setTargetBackupDataStorage(PluginBackupDataStorage targetBackupDataStorage) {
        this.targetBackupDataStorage = targetBackupDataStorage;
    }

    public JobObjectInfo getSourceBackupObject() {
        return sourceBackupObject;
    }

    public void setSourceBackupObject(JobObjectInfo sourceBackupObject) {
        this.sourceBackupObject = sourceBackupObject;
    }

    public AbstractPluginBackupObject getTargetBackupObject() {
        return targetBackupObject;
    }

    public void setTargetBackupObject(AbstractPluginBackupObject targetBackupObject) {
        this.targetBackupObject = targetBackupObject;
    }

    public AbstractPluginBackupObject.SOURCE_TYPE getSourceType() {
        return sourceType;
    }

    public void setSourceType(AbstractPluginBackupObject.SOURCE_TYPE sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceSavepointIdentifier() {
        return sourceSavepointIdentifier;
    }

    public void setSourceSavepointIdentifier(String sourceSavepointIdentifier) {
        this.sourceSavepointIdentifier = sourceSavepointIdentifier;
    }

    public String getInternalSourceIdentifier() {
        return internalSourceIdentifier;
    }

    public void setInternalSourceIdentifier(String internalSourceIdentifier) {
        this.internalSourceIdentifier = internalSourceIdentifier;
    }

    public String getPreviousTargetSavepointIdentifier() {
        return previousTargetSavepointIdentifier;
    }

    public void setPreviousTargetSavepointIdentifier(String previousTargetSavepointIdentifier) {
        this.previousTargetSavepointIdentifier = previousTargetSavepointIdentifier;
    }

    public String getCustomTargetBackupUuid() {
        return customTargetBackupUuid;
    }

    public void setCustomTargetBackupUuid(String customTargetBackupUuid) {
        this.customTargetBackupUuid = customTargetBackupUuid;
    }

    public byte[] getSourceSavepointMetadata() {
        return sourceSavepointMetadata;
    }

    public void setSourceSavepointMetadata(byte[] sourceSavepointMetadata) {
        this.sourceSavepointMetadata = sourceSavepointMetadata;
    }

    public JobConstants.FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public void setFullBackupMode(JobConstants.FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
    }

    public JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public void setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
    }

    public BackupEncryptionInfo getBackupEncryptionInfo() {
        return backupEncryptionInfo;
    }

    public void setBackupEncryptionInfo(BackupEncryptionInfo backupEncryptionInfo) {
        this.backupEncryptionInfo = backupEncryptionInfo;
    }

    public long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public void setBandwidthLimit(long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public void setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
    }

    public boolean isFullBackup() {
        return fullBackup;
    }

    public void setFullBackup(boolean fullBackup) {
        this.fullBackup = fullBackup;
    }

    public boolean isNextSavepoint() {
        return nextSavepoint;
    }

    public void setNextSavepoint(boolean nextSavepoint) {
        this.nextSavepoint = nextSavepoint;
    }

    public boolean isEncryptData() {
        return encryptData;
    }

    public void setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public void setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
    }

    @Override
    public Integer getBlockSize() {
        return blockSize;
    }

    @Override
    public Integer getSectorSize() {
        return sectorSize;
    }
}
