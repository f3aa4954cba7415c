// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.replication.backup;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;

/** Replicates a VM from one of its backups. */
public class BackupReplicationJob extends StatefulJob implements SupportsProfiling {
    private PluginBackupRepository sourceBackupRepository;
    private VmwarePluginBackupObject sourceBackupObject;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TargetHostInfo targetHostInfo;
    private JobObjectInfo targetVm;
    private String targetVmName;
    private String lastSavepointUuid;
    private String lastBackupSavepointUuid;
    private BackupRecoveryMappingInfo mappingInfo;
    private Long bandwidthLimit;
    private int disksToProcess;
    private String timestampFormat;
    private boolean convertToThinDisk;
    private boolean profilingEnabled;

    public PluginBackupRepository getSourceBackupRepository() {
        return sourceBackupRepository;
    }

    public BackupReplicationJob setSourceBackupRepository(PluginBackupRepository sourceBackupRepository) {
        this.sourceBackupRepository = sourceBackupRepository;
        return this;
    }

    public VmwarePluginBackupObject getSourceBackupObject() {
        return sourceBackupObject;
    }

    public BackupReplicationJob setSourceBackupObject(VmwarePluginBackupObject sourceBackupObject) {
        this.sourceBackupObject = sourceBackupObject;
        return this;
    }

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public BackupReplicationJob setSourceTransporter(TransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public TransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public BackupReplicationJob setTargetTransporter(TransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
        return this;
    }

    public TargetHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public BackupReplicationJob setTargetHostInfo(TargetHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
        return this;
    }

    public JobObjectInfo getTargetVm() {
        return targetVm;
    }

    public BackupReplicationJob setTargetVm(JobObjectInfo targetVm) {
        this.targetVm = targetVm;
        return this;
    }

    public String getTargetVmName() {
        return targetVmName;
    }

    public BackupReplicationJob setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
        return this;
    }

    public String getLastSavepointUuid() {
        return lastSavepointUuid;
    }

    public BackupReplicationJob setLastSavepointUuid(String lastSavepointUuid) {
        this.lastSavepointUuid = lastSavepointUuid;
        return this;
    }

    public String getLastBackupSavepointUuid() {
        return lastBackupSavepointUuid;
    }

    public BackupReplicationJob setLastBackupSavepointUuid(String lastBackupSavepointUuid) {
        this.lastBackupSavepointUuid = lastBackupSavepointUuid;
        return this;
    }

    public BackupRecoveryMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public BackupReplicationJob setMappingInfo(BackupRecoveryMappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
        return this;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public BackupReplicationJob setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public BackupReplicationJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public BackupReplicationJob setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
        return this;
    }

    public boolean isConvertToThinDisk() {
        return convertToThinDisk;
    }

    public BackupReplicationJob setConvertToThinDisk(boolean convertToThinDisk) {
        this.convertToThinDisk = convertToThinDisk;
        return this;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public BackupReplicationJob setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
        return this;
    }
}
