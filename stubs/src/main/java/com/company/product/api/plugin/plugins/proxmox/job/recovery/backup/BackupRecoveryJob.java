// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.RecoveryMappingInfo;

/** Recovery of a Proxmox VM from a savepoint in a backup repository. */
public class BackupRecoveryJob extends StatefulJob {
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private ProxmoxHypervisorHostInfo targetHostInfo;
    private AbstractPluginBackupObject<?> sourceBackupObject;
    private String sourceSavepointIdentifier;
    private RecoveryMappingInfo mappingInfo;
    private JobObjectInfo targetVm;
    private String targetVmName;
    private boolean generateMac;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private boolean powerVmOn;
    private boolean sourceVmTemplate;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private int disksToProcess;
    private Long bandwidthLimit;
    private boolean profilingEnabled;
    private TransporterHostInfo sourceProxyTransporter;
    private TransporterHostInfo targetProxyTransporter;
    private PluginBackupRepository sourceBackupRepository;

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

    public ProxmoxHypervisorHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public void setTargetHostInfo(ProxmoxHypervisorHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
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

    public boolean isSourceVmTemplate() {
        return sourceVmTemplate;
    }

    public void setSourceVmTemplate(boolean sourceVmTemplate) {
        this.sourceVmTemplate = sourceVmTemplate;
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

    public TransporterHostInfo getSourceProxyTransporter() {
        return sourceProxyTransporter;
    }

    public void setSourceProxyTransporter(TransporterHostInfo sourceProxyTransporter) {
        this.sourceProxyTransporter = sourceProxyTransporter;
    }

    public TransporterHostInfo getTargetProxyTransporter() {
        return targetProxyTransporter;
    }

    public void setTargetProxyTransporter(TransporterHostInfo targetProxyTransporter) {
        this.targetProxyTransporter = targetProxyTransporter;
    }

    public PluginBackupRepository getSourceBackupRepository() {
        return sourceBackupRepository;
    }

    public void setSourceBackupRepository(PluginBackupRepository sourceBackupRepository) {
        this.sourceBackupRepository = sourceBackupRepository;
    }
}
