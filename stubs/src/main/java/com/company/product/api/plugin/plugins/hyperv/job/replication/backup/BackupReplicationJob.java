// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.job.replication.backup;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.VmMappingInfo;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;

/** Replicates a Hyper-V VM from its backups to a replica VM. */
public class BackupReplicationJob extends StatefulJob implements SupportsProfiling {
    private PluginBackupRepository sourceBackupRepository;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TransporterHostInfo sourceProxyTransporter;
    private TransporterHostInfo targetProxyTransporter;
    private TargetHostInfo targetHostInfo;
    private JobObjectInfo targetVm;
    private String targetVmName;
    private HypervPluginBackupObject sourceBackupObject;
    private boolean convertToThinDisk;
    private String lastSavepointUuid;
    private String lastBackupSavepointUuid;
    private VmMappingInfo mappingInfo;
    private int disksToProcess;
    private boolean profilingEnabled;
    private Long bandwidthLimit;
    private String timestampFormat;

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

    public TargetHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public void setTargetHostInfo(TargetHostInfo targetHostInfo) {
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

    public boolean isConvertToThinDisk() {
        return convertToThinDisk;
    }

    public void setConvertToThinDisk(boolean convertToThinDisk) {
        this.convertToThinDisk = convertToThinDisk;
    }

    public String getLastSavepointUuid() {
        return lastSavepointUuid;
    }

    public void setLastSavepointUuid(String lastSavepointUuid) {
        this.lastSavepointUuid = lastSavepointUuid;
    }

    public String getLastBackupSavepointUuid() {
        return lastBackupSavepointUuid;
    }

    public void setLastBackupSavepointUuid(String lastBackupSavepointUuid) {
        this.lastBackupSavepointUuid = lastBackupSavepointUuid;
    }

    public VmMappingInfo getMappingInfo() {
        return mappingInfo;
    }

    public void setMappingInfo(VmMappingInfo mappingInfo) {
        this.mappingInfo = mappingInfo;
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

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public void setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
    }
}
