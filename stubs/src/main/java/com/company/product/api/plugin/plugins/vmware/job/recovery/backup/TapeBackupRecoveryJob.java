// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;

/** Restores a VM from a backup on tape. */
public class TapeBackupRecoveryJob extends StatefulJob implements SupportsProfiling {
    private PluginBackupDataStorage sourceBackupDataStorage;
    private VmwarePluginBackupObject sourceBackupObject;
    private String internalSourceIdentifier;
    private String sourceSavepointIdentifier;
    private boolean singleRecoveryPoint;
    private boolean lastRecoveryPoint;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TargetHostInfo targetHostInfo;
    private String targetVmName;
    private BackupRecoveryMappingInfo mappingInfo;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private JobConstants.TRANSPORTER_MODE transporterMode;
    private Long bandwidthLimit;
    private Integer channelsPerDisk;
    private int disksToProcess;
    private boolean enabledMultipleChannelsProcessing;
    private boolean encryptData;
    private boolean convertToThinDisk;
    private boolean generateMac;
    private boolean powerVmOn;
    private boolean profilingEnabled;
    private boolean sourceVmTemplate;

    public PluginBackupDataStorage getSourceBackupDataStorage() {
        return sourceBackupDataStorage;
    }

    public TapeBackupRecoveryJob setSourceBackupDataStorage(PluginBackupDataStorage sourceBackupDataStorage) {
        this.sourceBackupDataStorage = sourceBackupDataStorage;
        return this;
    }

    public VmwarePluginBackupObject getSourceBackupObject() {
        return sourceBackupObject;
    }

    public TapeBackupRecoveryJob setSourceBackupObject(VmwarePluginBackupObject sourceBackupObject) {
        this.sourceBackupObject = sourceBackupObject;
        return this;
    }

    public String getInternalSourceIdentifier() {
        return internalSourceIdentifier;
    }

    public TapeBackupRecoveryJob setInternalSourceIdentifier(String internalSourceIdentifier) {
        this.internalSourceIdentifier = internalSourceIdentifier;
        return this;
    }

    public String getSourceSavepointIdentifier() {
        return sourceSavepointIdentifier;
    }

    public TapeBackupRecoveryJob setSourceSavepointIdentifier(String sourceSavepointIdentifier) {
        this.sourceSavepointIdentifier = sourceSavepointIdentifier;
        return this;
    }

    public boolean isSingleRecoveryPoint() {
        return singleRecoveryPoint;
    }

    public TapeBackupRecoveryJob setSingleRecoveryPoint(boolean singleRecoveryPoint) {
        this.singleRecoveryPoint = singleRecoveryPoint;
        return this;
    }

    public boolean isLastRecoveryPoint() {
        return lastRecoveryPoint;
    }

    public TapeBackupRecoveryJob setLastRecoveryPoint(boolean lastRecoveryPoint) {
        this.lastRecoveryPoint = lastRecoveryPoint;
        return this;
    }

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public TapeBackupRecoveryJob setSourceTransporter(TransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public TransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public TapeBackupRecoveryJob setTargetTransporter(TransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
        return this;
    }

    public TargetHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public TapeBackupRecoveryJob setTargetHostInfo(TargetHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
        return this;
    }

    public String getTargetVmName() {
        return targetVmName;
    }

    public TapeBackupRecoveryJob setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
        return this;
    }

    public BackupRecoveryMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public TapeBackupRecoveryJob setMappingInfo(BackupRecoveryMappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
        return this;
    }

    public JobConstants.RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public TapeBackupRecoveryJob setRecoveryType(JobConstants.RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public TapeBackupRecoveryJob setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
        return this;
    }

    public JobConstants.TRANSPORTER_MODE getTransporterMode() {
        return transporterMode;
    }

    public TapeBackupRecoveryJob setTransporterMode(JobConstants.TRANSPORTER_MODE transporterMode) {
        this.transporterMode = transporterMode;
        return this;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public TapeBackupRecoveryJob setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }

    public Integer getChannelsPerDisk() {
        return channelsPerDisk;
    }

    public TapeBackupRecoveryJob setChannelsPerDisk(Integer channelsPerDisk) {
        this.channelsPerDisk = channelsPerDisk;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public TapeBackupRecoveryJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public boolean isEnabledMultipleChannelsProcessing() {
        return enabledMultipleChannelsProcessing;
    }

    public TapeBackupRecoveryJob setEnabledMultipleChannelsProcessing(boolean enabledMultipleChannelsProcessing) {
        this.enabledMultipleChannelsProcessing = enabledMultipleChannelsProcessing;
        return this;
    }

    public boolean isEncryptData() {
        return encryptData;
    }

    public TapeBackupRecoveryJob setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
        return this;
    }

    public boolean isConvertToThinDisk() {
        return convertToThinDisk;
    }

    public TapeBackupRecoveryJob setConvertToThinDisk(boolean convertToThinDisk) {
        this.convertToThinDisk = convertToThinDisk;
        return this;
    }

    public boolean isGenerateMac() {
        return generateMac;
    }

    public TapeBackupRecoveryJob setGenerateMac(boolean generateMac) {
        this.generateMac = generateMac;
        return this;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public TapeBackupRecoveryJob setPowerVmOn(boolean powerVmOn) {
        this.powerVmOn = powerVmOn;
        return this;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public TapeBackupRecoveryJob setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
        return this;
    }

    public boolean isSourceVmTemplate() {
        return sourceVmTemplate;
    }

    public TapeBackupRecoveryJob setSourceVmTemplate(boolean sourceVmTemplate) {
        this.sourceVmTemplate = sourceVmTemplate;
        return this;
    }
}
