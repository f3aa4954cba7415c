// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.job.recovery.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;

/** Recovery of an AHV VM from tape, one run per recovery point of the chain. */
public class TapeBackupRecoveryJob extends StatefulJob {
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private NutanixHypervisorHostInfo targetHostInfo;
    private PluginBackupDataStorage sourceBackupDataStorage;
    private String internalSourceIdentifier;
    private boolean singleRecoveryPoint;
    private boolean lastRecoveryPoint;
    private AbstractPluginBackupObject<?> sourceBackupObject;
    private String sourceSavepointIdentifier;
    private RecoveryMappingInfo mappingInfo;
    private String targetVmName;
    private boolean generateMac;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private boolean powerVmOn;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private int disksToProcess;
    private Long bandwidthLimit;
    private boolean profilingEnabled;
    private JobConstants.TRANSPORTER_MODE transporterMode;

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

    public NutanixHypervisorHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public void setTargetHostInfo(NutanixHypervisorHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
    }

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

    public AbstractPluginBackupObject<?> getSourceBackupObject() {
        return sourceBackupObject;
    }

    public void setSourceBackupObject(AbstractPluginBackupObject<?> sourceBackupObject) {
        this.sourceBackupObject = sourceBackupObject;
    }

    public String getSourceSavepointIdentifier() {
        return sourceSavepointIdentifier;
    }

    public void setSourceSavepointIdentifier(String sourceSavepointIdentifier) {
        this.sourceSavepointIdentifier = sourceSavepointIdentifier;
    }

    public RecoveryMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public void setMappingInfo(RecoveryMappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
    }

    public String getTargetVmName() {
        return targetVmName;
    }

    public void setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
    }

    public boolean isGenerateMac() {
        return generateMac;
    }

    public void setGenerateMac(boolean generateMac) {
        this.generateMac = generateMac;
    }

    public JobConstants.RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public void setRecoveryType(JobConstants.RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public void setPowerVmOn(boolean powerVmOn) {
        this.powerVmOn = powerVmOn;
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

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public void setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public void setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
    }

    public JobConstants.TRANSPORTER_MODE getTransporterMode() {
        return transporterMode;
    }

    public void setTransporterMode(JobConstants.TRANSPORTER_MODE transporterMode) {
        this.transporterMode = transporterMode;
    }
}
