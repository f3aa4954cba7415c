// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;
import java.util.List;
import java.util.Map;

/** Recovery of an EC2 instance from a savepoint on tape, one recovery point per run. */
public class AwsEc2TapeBackupRecoveryJob extends StatefulJob {
    private PluginBackupDataStorage sourceBackupDataStorage;
    private String internalSourceIdentifier;
    private boolean singleRecoveryPoint;
    private boolean lastRecoveryPoint;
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

    public PluginBackupDataStorage getSourceBackupDataStorage() {
        return sourceBackupDataStorage;
    }

    public AwsEc2TapeBackupRecoveryJob setSourceBackupDataStorage(PluginBackupDataStorage sourceBackupDataStorage) {
        this.sourceBackupDataStorage = sourceBackupDataStorage;
        return this;
    }

    public String getInternalSourceIdentifier() {
        return internalSourceIdentifier;
    }

    public AwsEc2TapeBackupRecoveryJob setInternalSourceIdentifier(String internalSourceIdentifier) {
        this.internalSourceIdentifier = internalSourceIdentifier;
        return this;
    }

    public boolean isSingleRecoveryPoint() {
        return singleRecoveryPoint;
    }

    public AwsEc2TapeBackupRecoveryJob setSingleRecoveryPoint(boolean singleRecoveryPoint) {
        this.singleRecoveryPoint = singleRecoveryPoint;
        return this;
    }

    public boolean isLastRecoveryPoint() {
        return lastRecoveryPoint;
    }

    public AwsEc2TapeBackupRecoveryJob setLastRecoveryPoint(boolean lastRecoveryPoint) {
        this.lastRecoveryPoint = lastRecoveryPoint;
        return this;
    }

    public AwsTransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public AwsEc2TapeBackupRecoveryJob setSourceTransporter(AwsTransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public AwsTransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public AwsEc2TapeBackupRecoveryJob setTargetTransporter(AwsTransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
        return this;
    }

    public AwsAccountInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public AwsEc2TapeBackupRecoveryJob setTargetHostInfo(AwsAccountInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
        return this;
    }

    public AbstractPluginBackupObject<?> getSourceBackupObject() {
        return sourceBackupObject;
    }

    public AwsEc2TapeBackupRecoveryJob setSourceBackupObject(AbstractPluginBackupObject<?> sourceBackupObject) {
        this.sourceBackupObject = sourceBackupObject;
        return this;
    }

    public String getSourceSavepointIdentifier() {
        return sourceSavepointIdentifier;
    }

    public AwsEc2TapeBackupRecoveryJob setSourceSavepointIdentifier(String sourceSavepointIdentifier) {
        this.sourceSavepointIdentifier = sourceSavepointIdentifier;
        return this;
    }

    public JobConstants.RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public AwsEc2TapeBackupRecoveryJob setRecoveryType(JobConstants.RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public String getTargetInstanceName() {
        return targetInstanceName;
    }

    public AwsEc2TapeBackupRecoveryJob setTargetInstanceName(String targetInstanceName) {
        this.targetInstanceName = targetInstanceName;
        return this;
    }

    public String getTargetInstanceType() {
        return targetInstanceType;
    }

    public AwsEc2TapeBackupRecoveryJob setTargetInstanceType(String targetInstanceType) {
        this.targetInstanceType = targetInstanceType;
        return this;
    }

    public String getTargetKeyPairName() {
        return targetKeyPairName;
    }

    public AwsEc2TapeBackupRecoveryJob setTargetKeyPairName(String targetKeyPairName) {
        this.targetKeyPairName = targetKeyPairName;
        return this;
    }

    public List<NicInfo> getNetworkInterfaces() {
        return networkInterfaces;
    }

    public AwsEc2TapeBackupRecoveryJob setNetworkInterfaces(List<NicInfo> networkInterfaces) {
        this.networkInterfaces = networkInterfaces;
        return this;
    }

    public Map<String, Boolean> getVolumeMapping() {
        return volumeMapping;
    }

    public AwsEc2TapeBackupRecoveryJob setVolumeMapping(Map<String, Boolean> volumeMapping) {
        this.volumeMapping = volumeMapping;
        return this;
    }

    public boolean isConvertToMagneticEbsVolume() {
        return convertToMagneticEbsVolume;
    }

    public AwsEc2TapeBackupRecoveryJob setConvertToMagneticEbsVolume(boolean convertToMagneticEbsVolume) {
        this.convertToMagneticEbsVolume = convertToMagneticEbsVolume;
        return this;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public AwsEc2TapeBackupRecoveryJob setPowerVmOn(boolean powerVmOn) {
        this.powerVmOn = powerVmOn;
        return this;
    }

    public JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public AwsEc2TapeBackupRecoveryJob setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
        return this;
    }

    public boolean isEncryptData() {
        return encryptData;
    }

    public AwsEc2TapeBackupRecoveryJob setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public AwsEc2TapeBackupRecoveryJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public AwsEc2TapeBackupRecoveryJob setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }

    public boolean profilingEnabled() {
        return profilingEnabled;
    }

    public AwsEc2TapeBackupRecoveryJob setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
        return this;
    }
}
