// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;

/** Restores a physical machine backup from tape into a VMware VM, one recovery point per run. */
public class PhysicalToVmwareTapeBackupRecoveryJob extends StatefulJob implements SupportsProfiling {
    private PluginBackupDataStorage sourceBackupDataStorage;
    private PhysicalPluginBackupObject sourceBackupObject;
    private String sourceSavepointIdentifier;
    private String internalSourceIdentifier;
    private boolean singleRecoveryPoint;
    private boolean lastRecoveryPoint;
    private boolean nextSavepoint;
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

    public PluginBackupDataStorage getSourceBackupDataStorage() {
        return sourceBackupDataStorage;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setSourceBackupDataStorage(PluginBackupDataStorage sourceBackupDataStorage) {
        this.sourceBackupDataStorage = sourceBackupDataStorage;
        return this;
    }

    public PhysicalPluginBackupObject getSourceBackupObject() {
        return sourceBackupObject;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setSourceBackupObject(PhysicalPluginBackupObject sourceBackupObject) {
        this.sourceBackupObject = sourceBackupObject;
        return this;
    }

    public String getSourceSavepointIdentifier() {
        return sourceSavepointIdentifier;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setSourceSavepointIdentifier(String sourceSavepointIdentifier) {
        this.sourceSavepointIdentifier = sourceSavepointIdentifier;
        return this;
    }

    public String getInternalSourceIdentifier() {
        return internalSourceIdentifier;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setInternalSourceIdentifier(String internalSourceIdentifier) {
        this.internalSourceIdentifier = internalSourceIdentifier;
        return this;
    }

    public boolean isSingleRecoveryPoint() {
        return singleRecoveryPoint;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setSingleRecoveryPoint(boolean singleRecoveryPoint) {
        this.singleRecoveryPoint = singleRecoveryPoint;
        return this;
    }

    public boolean isLastRecoveryPoint() {
        return lastRecoveryPoint;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setLastRecoveryPoint(boolean lastRecoveryPoint) {
        this.lastRecoveryPoint = lastRecoveryPoint;
        return this;
    }

    public boolean isNextSavepoint() {
        return nextSavepoint;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setNextSavepoint(boolean nextSavepoint) {
        this.nextSavepoint = nextSavepoint;
        return this;
    }

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setSourceTransporter(TransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public VmwareTransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setTargetTransporter(VmwareTransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
        return this;
    }

    public TargetHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setTargetHostInfo(TargetHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
        return this;
    }

    public String getTargetVmName() {
        return targetVmName;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
        return this;
    }

    public BackupRecoveryMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setMappingInfo(BackupRecoveryMappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
        return this;
    }

    public JobConstants.RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setRecoveryType(JobConstants.RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public JobConstants.TRANSPORT_MODE getTransportMode() {
        return transportMode;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setTransportMode(JobConstants.TRANSPORT_MODE transportMode) {
        this.transportMode = transportMode;
        return this;
    }

    public Integer getChannelsPerDisk() {
        return channelsPerDisk;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setChannelsPerDisk(Integer channelsPerDisk) {
        this.channelsPerDisk = channelsPerDisk;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public int getNumberOfCpus() {
        return numberOfCpus;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setNumberOfCpus(int numberOfCpus) {
        this.numberOfCpus = numberOfCpus;
        return this;
    }

    public int getNumberOfCores() {
        return numberOfCores;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setNumberOfCores(int numberOfCores) {
        this.numberOfCores = numberOfCores;
        return this;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setMemorySize(long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    public boolean isEnabledMultipleChannelsProcessing() {
        return enabledMultipleChannelsProcessing;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setEnabledMultipleChannelsProcessing(boolean enabledMultipleChannelsProcessing) {
        this.enabledMultipleChannelsProcessing = enabledMultipleChannelsProcessing;
        return this;
    }

    public boolean isConvertToThinDisk() {
        return convertToThinDisk;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setConvertToThinDisk(boolean convertToThinDisk) {
        this.convertToThinDisk = convertToThinDisk;
        return this;
    }

    public boolean isGenerateMac() {
        return generateMac;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setGenerateMac(boolean generateMac) {
        this.generateMac = generateMac;
        return this;
    }

    public boolean isPowerVmOn() {
        return powerVmOn;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setPowerVmOn(boolean powerVmOn) {
        this.powerVmOn = powerVmOn;
        return this;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public PhysicalToVmwareTapeBackupRecoveryJob setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
        return this;
    }
}
