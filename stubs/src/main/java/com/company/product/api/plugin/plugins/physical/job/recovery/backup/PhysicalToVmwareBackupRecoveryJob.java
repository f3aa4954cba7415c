// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;

/** Restores a physical machine backup from a repository into a VMware VM. */
public class PhysicalToVmwareBackupRecoveryJob extends StatefulJob implements SupportsProfiling {
    private PluginBackupRepository sourceBackupRepository;
    private PhysicalPluginBackupObject sourceBackupObject;
    private String sourceSavepointIdentifier;
    private TransporterHostInfo sourceTransporter;
    private VmwareTransporterHostInfo targetTransporter;
    private TargetHostInfo targetHostInfo;
    private String targetVmName;
    private BackupRecoveryMappingInfo mappingInfo;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private JobConstants.TRANSPORT_MODE transportMode;
    private Integer channelsPerDisk;
    private int disksToProcess;
    private int numberOfCpus;
    private int numberOfCores;
    private long memorySize;
    private boolean enabledMultipleChannelsProcessing;
    private boolean convertToThinDisk;
    private boolean generateMac;
    private boolean powerVmOn;
    private boolean profilingEnabled;

    public PluginBackupRepository getSourceBackupRepository() {
        return sourceBackupRepository;
    }

    public PhysicalToVmwareBackupRecoveryJob setSourceBackupRepository(PluginBackupRepository sourceBackupRepository) {
        this.sourceBackupRepository = sourceBackupRepository;
        return this;
    }

    public PhysicalPluginBackupObject getSourceBackupObject() {
        return sourceBackupObject;
    }

    public PhysicalToVmwareBackupRecoveryJob setSourceBackupObject(PhysicalPluginBackupObject sourceBackupObject) {
        this.sourceBackupObject = sourceBackupObject;
        return this;
    }

    public String getSourceSavepointIdentifier() {
        return sourceSavepointIdentifier;
    }

    public PhysicalToVmwareBackupRecoveryJob setSourceSavepointIdentifier(String sourceSavepointIdentifier) {
        this.sourceSavepointIdentifier = sourceSavepointIdentifier;
        return this;
    }

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public PhysicalToVmwareBackupRecoveryJob setSourceTransporter(TransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public VmwareTransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public PhysicalToVmwareBackupRecoveryJob setTargetTransporter(VmwareTransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
        return this;
    }

    public TargetHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public PhysicalToVmwareBackupRecoveryJob setTargetHostInfo(TargetHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
        return this;
    }

    public String getTargetVmName() {
        return targetVmName;
    }

    public PhysicalToVmwareBackupRecoveryJob setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
        return this;
    }

    public BackupRecoveryMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public PhysicalToVmwareBackupRecoveryJob setMappingInfo(BackupRecoveryMappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
        return this;
    }

    public JobConstants.RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public PhysicalToVmwareBackupRecoveryJob setRecoveryType(JobConstants.RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public JobConstants.TRANSPORT_MODE getTransportMode() {
        return transportMode;
    }

    public PhysicalToVmwareBackupRecoveryJob setTransportMode(JobConstants.TRANSPORT_MODE transportMode) {
        this.transportMode = transportMode;
        return this;
    }

    public Integer getChannelsPerDisk() {
        return channelsPerDisk;
    }

    public PhysicalToVmwareBackupRecoveryJob setChannelsPerDisk(Integer channelsPerDisk) {
        this.channelsPerDisk = channelsPerDisk;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public PhysicalToVmwareBackupRecoveryJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public int getNumberOfCpus() {
        return numberOfCpus;
    }

    public PhysicalToVmwareBackupRecoveryJob setNumberOfCpus(int numberOfCpus) {
        this.numberOfCpus = numberOfCpus;
        return this;
    }

    public int getNumberOfCores() {
        return numberOfCores;
    }

    public PhysicalToVmwareBackupRecoveryJob setNumberOfCores(int numberOfCores) {
        this.numberOfCores = numberOfCores;
        return this;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public PhysicalToVmwareBackupRecoveryJob setMemorySize(long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    public boolean isEnabledMultipleChannelsProcessing() {
        return enabledMultipleChannelsProcessing;
    }

    public PhysicalToVmwareBackupRecoveryJob setEnabledMultipleChannelsProcessing(boolean enabledMultipleChannelsProcessing) {
        this.enabledMultipleChannelsProcessing = enabledMultipleChannelsProcessing;
        return this;
    }

    public boolean isConvertToThinDisk() {
        return convertToThinDisk;
    }

    public PhysicalToVmwareBackupRecoveryJob setConvertToThinDisk(boolean convertToThinDisk) {
        this.convertToThinDisk = convertToThinDisk;
        return this;
    }

    public boolean isGenerateMac() {
        return generateMac;
    }

    public PhysicalToVmwareBackupRecoveryJob setGenerateMac(boolean generateMac) {
        this.generateMac = generateMac;
        return this;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public PhysicalToVmwareBackupRecoveryJob setPowerVmOn(boolean powerVmOn) {
        this.powerVmOn = powerVmOn;
        return this;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public PhysicalToVmwareBackupRecoveryJob setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
        return this;
    }
}
