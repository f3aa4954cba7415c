// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.job.recovery.flash;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

/** Boots a VMware VM straight from a physical machine backup (flash boot), the repository exported to the hosts over iSCSI. */
public class PhysicalToVmwareBootJob extends StatefulJob {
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
    private int numberOfCpus;
    private int numberOfCores;
    private long memorySize;
    private boolean destroy;
    private boolean generateMac;
    private boolean powerVmOn;

    public PluginBackupRepository getSourceBackupRepository() {
        return sourceBackupRepository;
    }

    public PhysicalToVmwareBootJob setSourceBackupRepository(PluginBackupRepository sourceBackupRepository) {
        this.sourceBackupRepository = sourceBackupRepository;
        return this;
    }

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public PhysicalToVmwareBootJob setSourceTransporter(TransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public TransporterHostInfo getProxyTransporter() {
        return proxyTransporter;
    }

    public PhysicalToVmwareBootJob setProxyTransporter(TransporterHostInfo proxyTransporter) {
        this.proxyTransporter = proxyTransporter;
        return this;
    }

    public TargetHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public PhysicalToVmwareBootJob setTargetHostInfo(TargetHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
        return this;
    }

    public String getBackupObject() {
        return backupObject;
    }

    public PhysicalToVmwareBootJob setBackupObject(String backupObject) {
        this.backupObject = backupObject;
        return this;
    }

    public String getSavepointIdentifier() {
        return savepointIdentifier;
    }

    public PhysicalToVmwareBootJob setSavepointIdentifier(String savepointIdentifier) {
        this.savepointIdentifier = savepointIdentifier;
        return this;
    }

    public String getTargetVmName() {
        return targetVmName;
    }

    public PhysicalToVmwareBootJob setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
        return this;
    }

    public BackupRecoveryMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public PhysicalToVmwareBootJob setMappingInfo(BackupRecoveryMappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
        return this;
    }

    public JobConstants.RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public PhysicalToVmwareBootJob setRecoveryType(JobConstants.RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public PhysicalToVmwareBootJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public int getNumberOfCpus() {
        return numberOfCpus;
    }

    public PhysicalToVmwareBootJob setNumberOfCpus(int numberOfCpus) {
        this.numberOfCpus = numberOfCpus;
        return this;
    }

    public int getNumberOfCores() {
        return numberOfCores;
    }

    public PhysicalToVmwareBootJob setNumberOfCores(int numberOfCores) {
        this.numberOfCores = numberOfCores;
        return this;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public PhysicalToVmwareBootJob setMemorySize(long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    public boolean isDestroy() {
        return destroy;
    }

    public PhysicalToVmwareBootJob setDestroy(boolean destroy) {
        this.destroy = destroy;
        return this;
    }

    public boolean isGenerateMac() {
        return generateMac;
    }

    public PhysicalToVmwareBootJob setGenerateMac(boolean generateMac) {
        this.generateMac = generateMac;
        return this;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public PhysicalToVmwareBootJob setPowerVmOn(boolean powerVmOn) {
        this.powerVmOn = powerVmOn;
        return this;
    }
}
