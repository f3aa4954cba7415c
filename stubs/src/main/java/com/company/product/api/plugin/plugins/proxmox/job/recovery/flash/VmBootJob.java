// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.recovery.flash;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.RecoveryMappingInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;

/** Flash boot of a Proxmox VM straight from a savepoint, or its discard. */
public class VmBootJob extends StatefulJob {
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TransporterHostInfo proxyTransporter;
    private TargetHostInfo targetHostInfo;
    private PluginBackupRepository sourceBackupRepository;
    private String backupObject;
    private String savepointIdentifier;
    private RecoveryMappingInfo mappingInfo;
    private JobObjectInfo targetVm;
    private String targetVmName;
    private boolean generateMac;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private boolean powerVmOn;
    private boolean destroy;
    private int disksToProcess;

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

    public TransporterHostInfo getProxyTransporter() {
        return proxyTransporter;
    }

    public void setProxyTransporter(TransporterHostInfo proxyTransporter) {
        this.proxyTransporter = proxyTransporter;
    }

    public TargetHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public void setTargetHostInfo(TargetHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
    }

    public PluginBackupRepository getSourceBackupRepository() {
        return sourceBackupRepository;
    }

    public void setSourceBackupRepository(PluginBackupRepository sourceBackupRepository) {
        this.sourceBackupRepository = sourceBackupRepository;
    }

    public String getBackupObject() {
        return backupObject;
    }

    public void setBackupObject(String backupObject) {
        this.backupObject = backupObject;
    }

    public String getSavepointIdentifier() {
        return savepointIdentifier;
    }

    public void setSavepointIdentifier(String savepointIdentifier) {
        this.savepointIdentifier = savepointIdentifier;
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

    public boolean isDestroy() {
        return destroy;
    }

    public void setDestroy(boolean destroy) {
        this.destroy = destroy;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public void setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
    }
}
