// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;
import java.util.List;
import java.util.Map;

/** Recovery of an EC2 instance from a savepoint in a backup repository. */
public class AwsEc2BackupRecoveryJob extends StatefulJob {
    private PluginBackupRepository sourceBackupRepository;
    private AwsTransporterHostInfo sourceTransporter;
    private AwsTransporterHostInfo targetTransporter;
    private AwsAccountInfo targetHostInfo;
    private AbstractPluginBackupObject<?> sourceBackupObject;
    private String sourceSavepointIdentifier;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private String targetInstanceName;
    private String targetInstanceType;
    private String targetKeyPairName;
    private List<NicInfo> networkInterfaces;
    private Map<String, Boolean> volumeMapping;
    private boolean convertToMagneticEbsVolume;
    private boolean powerVmOn;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private int disksToProcess;
    private Long bandwidthLimit;
    private boolean profilingEnabled;

    public PluginBackupRepository getSourceBackupRepository() {
        return sourceBackupRepository;
    }

    public AwsEc2BackupRecoveryJob setSourceBackupRepository(PluginBackupRepository sourceBackupRepository) {
        this.sourceBackupRepository = sourceBackupRepository;
        return this;
    }

    public AwsTransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public AwsEc2BackupRecoveryJob setSourceTransporter(AwsTransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public AwsTransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public AwsEc2BackupRecoveryJob setTargetTransporter(AwsTransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
        return this;
    }

    public AwsAccountInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public AwsEc2BackupRecoveryJob setTargetHostInfo(AwsAccountInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
        return this;
    }

    public AbstractPluginBackupObject<?> getSourceBackupObject() {
        return sourceBackupObject;
    }

    public AwsEc2BackupRecoveryJob setSourceBackupObject(AbstractPluginBackupObject<?> sourceBackupObject) {
        this.sourceBackupObject = sourceBackupObject;
        return this;
    }

    public String getSourceSavepointIdentifier() {
        return sourceSavepointIdentifier;
    }

    public AwsEc2BackupRecoveryJob setSourceSavepointIdentifier(String sourceSavepointIdentifier) {
        this.sourceSavepointIdentifier = sourceSavepointIdentifier;
        return this;
    }

    public JobConstants.RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public AwsEc2BackupRecoveryJob setRecoveryType(JobConstants.RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public String getTargetInstanceName() {
        return targetInstanceName;
    }

    public AwsEc2BackupRecoveryJob setTargetInstanceName(String targetInstanceName) {
        this.targetInstanceName = targetInstanceName;
        return this;
    }

    public String getTargetInstanceType() {
        return targetInstanceType;
    }

    public AwsEc2BackupRecoveryJob setTargetInstanceType(String targetInstanceType) {
        this.targetInstanceType = targetInstanceType;
        return this;
    }

    public String getTargetKeyPairName() {
        return targetKeyPairName;
    }

    public AwsEc2BackupRecoveryJob setTargetKeyPairName(String targetKeyPairName) {
        this.targetKeyPairName = targetKeyPairName;
        return this;
    }

    public List<NicInfo> getNetworkInterfaces() {
        return networkInterfaces;
    }

    public AwsEc2BackupRecoveryJob setNetworkInterfaces(List<NicInfo> networkInterfaces) {
        this.networkInterfaces = networkInterfaces;
        return this;
    }

    public Map<String, Boolean> getVolumeMapping() {
        return volumeMapping;
    }

    public AwsEc2BackupRecoveryJob setVolumeMapping(Map<String, Boolean> volumeMapping) {
        this.volumeMapping = volumeMapping;
        return this;
    }

    public boolean isConvertToMagneticEbsVolume() {
        return convertToMagneticEbsVolume;
    }

    public AwsEc2BackupRecoveryJob setConvertToMagneticEbsVolume(boolean convertToMagneticEbsVolume) {
        this.convertToMagneticEbsVolume = convertToMagneticEbsVolume;
        return this;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public AwsEc2BackupRecoveryJob setPowerVmOn(boolean powerVmOn) {
        this.powerVmOn = powerVmOn;
        return this;
    }

    public JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public AwsEc2BackupRecoveryJob setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
        return this;
    }

    public boolean isEncryptData() {
        return encryptData;
    }

    public AwsEc2BackupRecoveryJob setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public AwsEc2BackupRecoveryJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public AwsEc2BackupRecoveryJob setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }

    public boolean profilingEnabled() {
        return profilingEnabled;
    }

    public AwsEc2BackupRecoveryJob setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
        return this;
    }
}
