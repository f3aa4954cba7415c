// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vme.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeManagerInfo;
import com.company.product.api.plugin.plugins.vme.repository.model.VmePluginBackupObject;

/** Restores a VME VM from a backup in a repository. */
public class BackupRecoveryJob extends StatefulJob {
    private PluginBackupRepository sourceBackupRepository;
    private VmePluginBackupObject sourceBackupObject;
    private String sourceSavepointIdentifier;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TransporterHostInfo targetProxyTransporter;
    private VmeManagerInfo managerInfo;
    private Long zoneId;
    private Long hostId;
    private String targetVmName;
    private BackupRecoveryMappingInfo mappingInfo;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private Long bandwidthLimit;
    private int disksToProcess;
    private boolean encryptData;
    private boolean generateMac;
    private boolean powerVmOn;

    public PluginBackupRepository getSourceBackupRepository() {
        return sourceBackupRepository;
    }

    public BackupRecoveryJob setSourceBackupRepository(PluginBackupRepository sourceBackupRepository) {
        this.sourceBackupRepository = sourceBackupRepository;
        return this;
    }

    public VmePluginBackupObject getSourceBackupObject() {
        return sourceBackupObject;
    }

    public BackupRecoveryJob setSourceBackupObject(VmePluginBackupObject sourceBackupObject) {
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

    public TransporterHostInfo getTargetProxyTransporter() {
        return targetProxyTransporter;
    }

    public BackupRecoveryJob setTargetProxyTransporter(TransporterHostInfo targetProxyTransporter) {
        this.targetProxyTransporter = targetProxyTransporter;
        return this;
    }

    public VmeManagerInfo getManagerInfo() {
        return managerInfo;
    }

    public BackupRecoveryJob setManagerInfo(VmeManagerInfo managerInfo) {
        this.managerInfo = managerInfo;
        return this;
    }

    public Long getZoneId() {
        return zoneId;
    }

    public BackupRecoveryJob setZoneId(Long zoneId) {
        this.zoneId = zoneId;
        return this;
    }

    public Long getHostId() {
        return hostId;
    }

    public BackupRecoveryJob setHostId(Long hostId) {
        this.hostId = hostId;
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

    public JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public BackupRecoveryJob setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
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
}
