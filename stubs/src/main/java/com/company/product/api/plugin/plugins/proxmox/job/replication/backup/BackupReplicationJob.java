// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.replication.backup;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.RecoveryMappingInfo;

/** Replication of a Proxmox VM from its backups to a replica VM. */
public class BackupReplicationJob extends StatefulJob {
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TransporterHostInfo sourceProxyTransporter;
    private TransporterHostInfo targetProxyTransporter;
    private ProxmoxHypervisorHostInfo targetHostInfo;
    private PluginBackupRepository sourceBackupRepository;
    private AbstractPluginBackupObject<?> sourceBackupObject;
    private String lastBackupSavepointUuid;
    private String lastSavepointUuid;
    private RecoveryMappingInfo mappingInfo;
    private JobObjectInfo targetVm;
    private String targetVmName;
    private int disksToProcess;
    private boolean profilingEnabled;
    private Long bandwidthLimit;
    private String timestampFormat;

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

    public ProxmoxHypervisorHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public void setTargetHostInfo(ProxmoxHypervisorHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
    }

    public PluginBackupRepository getSourceBackupRepository() {
        return sourceBackupRepository;
    }

    public void setSourceBackupRepository(PluginBackupRepository sourceBackupRepository) {
        this.sourceBackupRepository = sourceBackupRepository;
    }

    public AbstractPluginBackupObject<?> getSourceBackupObject() {
        return sourceBackupObject;
    }

    public void setSourceBackupObject(AbstractPluginBackupObject<?> sourceBackupObject) {
        this.sourceBackupObject = sourceBackupObject;
    }

    public String getLastBackupSavepointUuid() {
        return lastBackupSavepointUuid;
    }

    public void setLastBackupSavepointUuid(String lastBackupSavepointUuid) {
        this.lastBackupSavepointUuid = lastBackupSavepointUuid;
    }

    public String getLastSavepointUuid() {
        return lastSavepointUuid;
    }

    public void setLastSavepointUuid(String lastSavepointUuid) {
        this.lastSavepointUuid = lastSavepointUuid;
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
