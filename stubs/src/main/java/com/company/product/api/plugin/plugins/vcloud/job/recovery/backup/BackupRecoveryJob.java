// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;

/** Restores a vCloud VM from a backup in a repository. */
public class BackupRecoveryJob extends StatefulJob implements SupportsProfiling {
    private PluginBackupRepository sourceBackupRepository;
    private VcloudPluginBackupObject sourceBackupObject;
    private String sourceSavepointIdentifier;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TargetHostInfo targetHostInfo;
    private String targetVmName;
    private BackupRecoveryMappingInfo mappingInfo;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private JobConstants.TRANSPORT_MODE transportMode;
    private Long bandwidthLimit;
    private int disksToProcess;
    private boolean encryptData;
    private boolean convertToThinDisk;
    private boolean generateMac;
    private boolean powerVmOn;
    private boolean profilingEnabled;

    public PluginBackupRepository getSourceBackupRepository() {
        return sourceBackupRepository;
    }

    public BackupRecoveryJob setSourceBackupRepository(PluginBackupRepository sourceBackupRepository) {
        this.sourceBackupRepository = sourceBackupRepository;
        return this;
    }

    public VcloudPluginBackupObject getSourceBackupObject() {
        return sourceBackupObject;
    }

    public BackupRecoveryJob setSourceBackupObject(VcloudPluginBackupObject sourceBackupObject) {
        this.sourceBackupObject = sourceBackupObject;
        return this;
    }

    public String getSourceSavepointIdentifier() {
        return sourceSavepointIdentifier;
    }

    public BackupRecoveryJob setSourceSavepointIdentifier(String sourceSavepointIdentifier) {
        this.sourceSavepointIdentifier = sourceSavepointIdentifier;
        return this;
    }

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public BackupRecoveryJob setSourceTransporter(TransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public TransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public BackupRecoveryJob setTargetTransporter(TransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
        return this;
    }

    public TargetHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public BackupRecoveryJob setTargetHostInfo(TargetHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
        return this;
    }

    public String getTargetVmName() {
        return targetVmName;
    }

    public BackupRecoveryJob setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
        return this;
    }

    public BackupRecoveryMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public BackupRecoveryJob setMappingInfo(BackupRecoveryMappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
        return this;
    }

    public JobConstants.RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public BackupRecoveryJob setRecoveryType(JobConstants.RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public BackupRecoveryJob setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
        return this;
    }

    public JobConstants.TRANSPORT_MODE getTransportMode() {
        return transportMode;
    }

    public BackupRecoveryJob setTransportMode(JobConstants.TRANSPORT_MODE transportMode) {
        this.transportMode = transportMode;
        return this;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public BackupRecoveryJob setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public BackupRecoveryJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public boolean isEncryptData() {
        return encryptData;
    }

    public BackupRecoveryJob setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
        return this;
    }

    public boolean isConvertToThinDisk() {
        return convertToThinDisk;
    }

    public BackupRecoveryJob setConvertToThinDisk(boolean convertToThinDisk) {
        this.convertToThinDisk = convertToThinDisk;
        return this;
    }

    public boolean isGenerateMac() {
        return generateMac;
    }

    public BackupRecoveryJob setGenerateMac(boolean generateMac) {
        this.generateMac = generateMac;
        return this;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public BackupRecoveryJob setPowerVmOn(boolean powerVmOn) {
        this.powerVmOn = powerVmOn;
        return this;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public BackupRecoveryJob setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
        return this;
    }
}
