// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.job.recovery.flash;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.FlashBootMappingInfo;

/** Boots a Hyper-V VM straight from a backup whose disks the repository exports over iSCSI. */
public class VmBootJob extends StatefulJob {
    private PluginBackupRepository sourceBackupRepository;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TransporterHostInfo proxyTransporter;
    private HypervHypervisorHostInfo targetHostInfo;
    private String backupObject;
    private String savepointIdentifier;
    private String targetVmName;
    private FlashBootMappingInfo mappingInfo;
    private boolean generateMac;
    private boolean powerVmOn;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private boolean destroy;

    public PluginBackupRepository getSourceBackupRepository() {
        return sourceBackupRepository;
    }

    public void setSourceBackupRepository(PluginBackupRepository sourceBackupRepository) {
        this.sourceBackupRepository = sourceBackupRepository;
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

    public TransporterHostInfo getProxyTransporter() {
        return proxyTransporter;
    }

    public void setProxyTransporter(TransporterHostInfo proxyTransporter) {
        this.proxyTransporter = proxyTransporter;
    }

    public HypervHypervisorHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public void setTargetHostInfo(HypervHypervisorHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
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

    public String getTargetVmName() {
        return targetVmName;
    }

    public void setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
    }

    public FlashBootMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public void setMappingInfo(FlashBootMappingInfo mappingInfo) {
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

    public JobConstants.RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public void setRecoveryType(JobConstants.RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
    }

    public boolean isDestroy() {
        return destroy;
    }

    public void setDestroy(boolean destroy) {
        this.destroy = destroy;
    }
}
