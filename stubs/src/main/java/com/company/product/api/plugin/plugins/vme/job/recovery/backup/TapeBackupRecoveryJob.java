// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vme.job.recovery.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeManagerInfo;
import com.company.product.api.plugin.plugins.vme.repository.model.VmePluginBackupObject;

/** Restores a VME VM from a backup on tape. */
public class TapeBackupRecoveryJob extends StatefulJob implements SupportsProfiling {
    private PluginBackupDataStorage sourceBackupDataStorage;
    private VmePluginBackupObject sourceBackupObject;
    private String internalSourceIdentifier;
    private String sourceSavepointIdentifier;
    private boolean singleRecoveryPoint;
    private boolean lastRecoveryPoint;
    private boolean lastSavepoint;
    private boolean nextSavepoint;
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
    private boolean profilingEnabled;

    public PluginBackupDataStorage getSourceBackupDataStorage() {
        return sourceBackupDataStorage;
    }

    public TapeBackupRecoveryJob setSourceBackupDataStorage(PluginBackupDataStorage sourceBackupDataStorage) {
        this.sourceBackupDataStorage = sourceBackupDataStorage;
        return this;
    }

    public VmePluginBackupObject getSourceBackupObject() {
        return sourceBackupObject;
    }

    public TapeBackupRecoveryJob setSourceBackupObject(VmePluginBackupObject sourceBackupObject) {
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

    public boolean isLastSavepoint() {
        return lastSavepoint;
    }

    public TapeBackupRecoveryJob setLastSavepoint(boolean lastSavepoint) {
        this.lastSavepoint = lastSavepoint;
        return this;
    }

    public boolean isNextSavepoint() {
        return nextSavepoint;
    }

    public TapeBackupRecoveryJob setNextSavepoint(boolean nextSavepoint) {
        this.nextSavepoint = nextSavepoint;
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

    public TransporterHostInfo getTargetProxyTransporter() {
        return targetProxyTransporter;
    }

    public TapeBackupRecoveryJob setTargetProxyTransporter(TransporterHostInfo targetProxyTransporter) {
        this.targetProxyTransporter = targetProxyTransporter;
        return this;
    }

    public VmeManagerInfo getManagerInfo() {
        return managerInfo;
    }

    public TapeBackupRecoveryJob setManagerInfo(VmeManagerInfo managerInfo) {
        this.managerInfo = managerInfo;
        return this;
    }

    public Long getZoneId() {
        return zoneId;
    }

    public TapeBackupRecoveryJob setZoneId(Long zoneId) {
        this.zoneId = zoneId;
        return this;
    }

    public Long getHostId() {
        return hostId;
    }

    public TapeBackupRecoveryJob setHostId(Long hostId) {
        this.hostId = hostId;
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

    public JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public TapeBackupRecoveryJob setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
        return this;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public TapeBackupRecoveryJob setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public TapeBackupRecoveryJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public boolean isEncryptData() {
        return encryptData;
    }

    public TapeBackupRecoveryJob setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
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
}
