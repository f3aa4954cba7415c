// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;
import java.util.Map;

/** Backup of an EC2 instance into a backup repository. */
public class AwsEc2BackupJob extends StatefulJob implements BlockSizeAware {
    private AwsAccountInfo sourceHostInfo;
    private Ec2InstanceInfo sourceVm;
    private AwsTransporterHostInfo sourceTransporter;
    private AwsTransporterHostInfo targetTransporter;
    private Credential credential;
    private PluginBackupRepository targetBackupRepository;
    private AbstractPluginBackupObject<?> targetBackupObject;
    private Map<String, Boolean> volumeMapping;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private int disksToProcess;
    private boolean useAppAwareProcessing;
    private boolean ignoreAppAwareProcessingFailure;
    private Constants.EC2_VOLUME_TYPE temporaryVolumeType;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private boolean skipSwap;
    private boolean skipUnusedBlocks;
    private boolean checkSkipUnusedBlocks;
    private Long bandwidthLimit;
    private byte[] sourceVmMetadata;
    private boolean profilingEnabled;
    private String timestampFormat;
    private Integer blockSize;

    public AwsAccountInfo getSourceHostInfo() {
        return sourceHostInfo;
    }

    public AwsEc2BackupJob setSourceHostInfo(AwsAccountInfo sourceHostInfo) {
        this.sourceHostInfo = sourceHostInfo;
        return this;
    }

    public Ec2InstanceInfo getSourceVm() {
        return sourceVm;
    }

    public AwsEc2BackupJob setSourceVm(Ec2InstanceInfo sourceVm) {
        this.sourceVm = sourceVm;
        return this;
    }

    public AwsTransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public AwsEc2BackupJob setSourceTransporter(AwsTransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public AwsTransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public AwsEc2BackupJob setTargetTransporter(AwsTransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
        return this;
    }

    public Credential getCredential() {
        return credential;
    }

    public AwsEc2BackupJob setCredential(Credential credential) {
        this.credential = credential;
        return this;
    }

    public PluginBackupRepository getTargetBackupRepository() {
        return targetBackupRepository;
    }

    public AwsEc2BackupJob setTargetBackupRepository(PluginBackupRepository targetBackupRepository) {
        this.targetBackupRepository = targetBackupRepository;
        return this;
    }

    public AbstractPluginBackupObject<?> getTargetBackupObject() {
        return targetBackupObject;
    }

    public AwsEc2BackupJob setTargetBackupObject(AbstractPluginBackupObject<?> targetBackupObject) {
        this.targetBackupObject = targetBackupObject;
        return this;
    }

    public Map<String, Boolean> getVolumeMapping() {
        return volumeMapping;
    }

    public AwsEc2BackupJob setVolumeMapping(Map<String, Boolean> volumeMapping) {
        this.volumeMapping = volumeMapping;
        return this;
    }

    public JobConstants.DIFF_TRACKING_MODE getDiffTrackingMode() {
        return diffTrackingMode;
    }

    public AwsEc2BackupJob setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE diffTrackingMode) {
        this.diffTrackingMode = diffTrackingMode;
        return this;
    }

    public JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public AwsEc2BackupJob setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
        return this;
    }

    public boolean isEncryptData() {
        return encryptData;
    }

    public AwsEc2BackupJob setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public AwsEc2BackupJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public boolean isUseAppAwareProcessing() {
        return useAppAwareProcessing;
    }

    public AwsEc2BackupJob setUseAppAwareProcessing(boolean useAppAwareProcessing) {
        this.useAppAwareProcessing = useAppAwareProcessing;
        return this;
    }

    public boolean isIgnoreAppAwareProcessingFailure() {
        return ignoreAppAwareProcessingFailure;
    }

    public AwsEc2BackupJob setIgnoreAppAwareProcessingFailure(boolean ignoreAppAwareProcessingFailure) {
        this.ignoreAppAwareProcessingFailure = ignoreAppAwareProcessingFailure;
        return this;
    }

    public Constants.EC2_VOLUME_TYPE getTemporaryVolumeType() {
        return temporaryVolumeType;
    }

    public AwsEc2BackupJob setTemporaryVolumeType(Constants.EC2_VOLUME_TYPE temporaryVolumeType) {
        this.temporaryVolumeType = temporaryVolumeType;
        return this;
    }

    public boolean isFullBackup() {
        return fullBackup;
    }

    public AwsEc2BackupJob setFullBackup(boolean fullBackup) {
        this.fullBackup = fullBackup;
        return this;
    }

    public JobConstants.FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public AwsEc2BackupJob setFullBackupMode(JobConstants.FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
        return this;
    }

    public boolean isSkipSwap() {
        return skipSwap;
    }

    public AwsEc2BackupJob setSkipSwap(boolean skipSwap) {
        this.skipSwap = skipSwap;
        return this;
    }

    public boolean isSkipUnusedBlocks() {
        return skipUnusedBlocks;
    }

    public AwsEc2BackupJob setSkipUnusedBlocks(boolean skipUnusedBlocks) {
        this.skipUnusedBlocks = skipUnusedBlocks;
        return this;
    }

    public boolean isCheckSkipUnusedBlocks() {
        return checkSkipUnusedBlocks;
    }

    public AwsEc2BackupJob setCheckSkipUnusedBlocks(boolean checkSkipUnusedBlocks) {
        this.checkSkipUnusedBlocks = checkSkipUnusedBlocks;
        return this;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public AwsEc2BackupJob setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }

    public byte[] getSourceVmMetadata() {
        return sourceVmMetadata;
    }

    public AwsEc2BackupJob setSourceVmMetadata(byte[] sourceVmMetadata) {
        this.sourceVmMetadata = sourceVmMetadata;
        return this;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public AwsEc2BackupJob setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
        return this;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public AwsEc2BackupJob setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
        return this;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
    }
}
