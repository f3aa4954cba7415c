// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.recovery.flash;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;

/** Boots a VM straight from a backup (flash boot), the repository exported to the host over iSCSI. */
public class VmBootJob extends StatefulJob {
    private PluginBackupRepository sourceBackupRepository;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo proxyTransporter;
    private TargetHostInfo targetHostInfo;
    private String backupObject;
    private String savepointIdentifier;
    private String targetVmName;
    private BackupRecoveryMappingInfo mappingInfo;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private int disksToProcess;
    private boolean destroy;
    private boolean generateMac;
    private boolean powerVmOn;

    public PluginBackupRepository getSourceBackupRepository() {
        return sourceBackupRepository;
    }

    public VmBootJob setSourceBackupRepository(PluginBackupRepository sourceBackupRepository) {
        this.sourceBackupRepository = sourceBackupRepository;
        return this;
    }

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public VmBootJob setSourceTransporter(TransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public TransporterHostInfo getProxyTransporter() {
        return proxyTransporter;
    }

    public VmBootJob setProxyTransporter(TransporterHostInfo proxyTransporter) {
        this.proxyTransporter = proxyTransporter;
        return this;
    }

    public TargetHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public VmBootJob setTargetHostInfo(TargetHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
        return this;
    }

    public String getBackupObject() {
        return backupObject;
    }

    public VmBootJob setBackupObject(String backupObject) {
        this.backupObject = backupObject;
        return this;
    }

    public String getSavepointIdentifier() {
        return savepointIdentifier;
    }

    public VmBootJob setSavepointIdentifier(String savepointIdentifier) {
        this.savepointIdentifier = savepointIdentifier;
        return this;
    }

    public String getTargetVmName() {
        return targetVmName;
    }

    public VmBootJob setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
        return this;
    }

    public BackupRecoveryMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public VmBootJob setMappingInfo(BackupRecoveryMappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
        return this;
    }

    public JobConstants.RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public VmBootJob setRecoveryType(JobConstants.RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public VmBootJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public boolean isDestroy() {
        return destroy;
    }

    public VmBootJob setDestroy(boolean destroy) {
        this.destroy = destroy;
        return this;
    }

    public boolean isGenerateMac() {
        return generateMac;
    }

    public VmBootJob setGenerateMac(boolean generateMac) {
        this.generateMac = generateMac;
        return this;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public VmBootJob setPowerVmOn(boolean powerVmOn) {
        this.powerVmOn = powerVmOn;
        return this;
    }
}
