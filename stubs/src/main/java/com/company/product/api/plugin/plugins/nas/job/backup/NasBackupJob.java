// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.nas.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;

import java.util.List;

public class NasBackupJob extends StatefulJob implements BlockSizeAware {
    private Integer blockSize;
    private FileShareHostInfo fileShareHostInfo;
    private List<String> sourceFolders;
    private List<String> excludedItems;
    private byte[] sourceFileShareMetadata;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private PluginBackupRepository targetBackupRepository;
    private AbstractPluginBackupObject targetBackupObject;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private Long bandwidthLimit;
    private int disksToProcess;
    private boolean fullBackup;
    private boolean encryptData;
    private boolean useAppAwareProcessing;
    private boolean ignoreAppAwareProcessingFailure;

    public FileShareHostInfo getFileShareHostInfo() {
        return fileShareHostInfo;
    }

    public void setFileShareHostInfo(FileShareHostInfo fileShareHostInfo) {
        this.fileShareHostInfo = fileShareHostInfo;
    }

    public List<String> getSourceFolders() {
        return sourceFolders;
    }

    public void setSourceFolders(List<String> sourceFolders) {
        this.sourceFolders = sourceFolders;
    }

    public List<String> getExcludedItems() {
        return excludedItems;
    }

    public void setExcludedItems(List<String> excludedItems) {
        this.excludedItems = excludedItems;
    }

    public byte[] getSourceFileShareMetadata() {
        return sourceFileShareMetadata;
    }

    public void setSourceFileShareMetadata(byte[] sourceFileShareMetadata) {
        this.sourceFileShareMetadata = sourceFileShareMetadata;
    }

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

    public PluginBackupRepository getTargetBackupRepository() {
        return targetBackupRepository;
    }

    public void setTargetBackupRepository(PluginBackupRepository targetBackupRepository) {
        this.targetBackupRepository = targetBackupRepository;
    }

    public AbstractPluginBackupObject getTargetBackupObject() {
        return targetBackupObject;
    }

    public void setTargetBackupObject(AbstractPluginBackupObject targetBackupObject) {
        this.targetBackupObject = targetBackupObject;
    }

    public JobConstants.DIFF_TRACKING_MODE getDiffTrackingMode() {
        return diffTrackingMode;
    }

    public void setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE diffTrackingMode) {
        this.diffTrackingMode = diffTrackingMode;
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

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public void setBandwidthLimit(Long bandwidthLimit) {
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

    public boolean isEncryptData() {
        return encryptData;
    }

    public void setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
    }

    public boolean isUseAppAwareProcessing() {
        return useAppAwareProcessing;
    }

    public void setUseAppAwareProcessing(boolean useAppAwareProcessing) {
        this.useAppAwareProcessing = useAppAwareProcessing;
    }

    public boolean isIgnoreAppAwareProcessingFailure() {
        return ignoreAppAwareProcessingFailure;
    }

    public void setIgnoreAppAwareProcessingFailure(boolean ignoreAppAwareProcessingFailure) {
        this.ignoreAppAwareProcessingFailure = ignoreAppAwareProcessingFailure;
    }

    @Override
    public Integer getBlockSize() {
        return blockSize;
    }
}
