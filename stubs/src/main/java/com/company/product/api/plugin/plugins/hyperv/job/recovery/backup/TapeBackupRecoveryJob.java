// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.VmMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;

/** Restores a Hyper-V VM from a backup on tape. */
public class TapeBackupRecoveryJob extends StatefulJob implements SupportsProfiling {
    private PluginBackupDataStorage sourceBackupDataStorage;
    private String internalSourceIdentifier;
    private boolean singleRecoveryPoint;
    private boolean lastRecoveryPoint;
    private boolean nextSavepoint;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private HypervHypervisorHostInfo targetHostInfo;
    private JobObjectInfo targetVm;
    private String targetVmName;
    private HypervPluginBackupObject sourceBackupObject;
    private String sourceSavepointIdentifier;
    private VmMappingInfo mappingInfo;
    private boolean generateMac;
    private boolean powerVmOn;
    private boolean convertToThinDisk;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private int disksToProcess;
    private boolean profilingEnabled;
    private Long bandwidthLimit;

    public PluginBackupDataStorage getSourceBackupDataStorage() {
        return sourceBackupDataStorage;
    }

    public void setSourceBackupDataStorage(PluginBackupDataStorage sourceBackupDataStorage) {
        this.sourceBackupDataStorage = sourceBackupDataStorage;
    }

    public String getInternalSourceIdentifier() {
        return internalSourceIdentifier;
    }

    public void setInternalSourceIdentifier(String internalSourceIdentifier) {
        this.internalSourceIdentifier = internalSourceIdentifier;
    }

    public boolean isSingleRecoveryPoint() {
        return singleRecoveryPoint;
    }

    public void setSingleRecoveryPoint(boolean singleRecoveryPoint) {
        this.singleRecoveryPoint = singleRecoveryPoint;
    }

    public boolean isLastRecoveryPoint() {
        return lastRecoveryPoint;
    }

    public void setLastRecoveryPoint(boolean lastRecoveryPoint) {
        this.lastRecoveryPoint = lastRecoveryPoint;
    }

    public boolean isNextSavepoint() {
        return nextSavepoint;
    }

    public void setNextSavepoint(boolean nextSavepoint) {
        this.nextSavepoint = nextSavepoint;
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

    public HypervHypervisorHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public void setTargetHostInfo(HypervHypervisorHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
    }

    public JobObjectInfo getTargetVm() {
        return targetVm;
    }

    public void setTargetVm(JobObjectInfo targetVm) {
        this.targetVm = targetVm;
    }

    public String getTargetVmName() {
        return targetVmName;
    }

    public void setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
    }

    public HypervPluginBackupObject getSourceBackupObject() {
        return sourceBackupObject;
    }

    public void setSourceBackupObject(HypervPluginBackupObject sourceBackupObject) {
        this.sourceBackupObject = sourceBackupObject;
    }

    public String getSourceSavepointIdentifier() {
        return sourceSavepointIdentifier;
    }

    public void setSourceSavepointIdentifier(String sourceSavepointIdentifier) {
        this.sourceSavepointIdentifier = sourceSavepointIdentifier;
    }

    public VmMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public void setMappingInfo(VmMappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
    }

    public boolean isGenerateMac() {
        return generateMac;
    }

    public void setGenerateMac(boolean generateMac) {
        this.generateMac = generateMac;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public void setPowerVmOn(boolean powerVmOn) {
        this.powerVmOn = powerVmOn;
    }

    public boolean isConvertToThinDisk() {
        return convertToThinDisk;
    }

    public void setConvertToThinDisk(boolean convertToThinDisk) {
        this.convertToThinDisk = convertToThinDisk;
    }

    public JobConstants.RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public void setRecoveryType(JobConstants.RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
    }

    public JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public void setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
    }

    public boolean isEncryptData() {
        return encryptData;
    }

    public void setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public void setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public void setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public void setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
    }
}
