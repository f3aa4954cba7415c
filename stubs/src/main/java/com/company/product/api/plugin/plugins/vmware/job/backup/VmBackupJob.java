// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;

/** Backs up a VMware VM to a repository. */
public class VmBackupJob extends VmSaveJob<VmwareHypervisorHostInfo> implements BlockSizeAware {
    private Integer blockSize;
    private PluginBackupRepository targetBackupRepository;
    private VmwarePluginBackupObject targetBackupObject;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private byte[] sourceVmMetadata;
    private VmBackupMappingInfo vmMappingInfo;
    private Long bandwidthLimit;
    private String timestampFormat;
    private boolean skipVmwareToolsOutdatedChecking;
    private boolean sourceVmTemplate;
    private boolean useStorageSnapshot;
    private StorageSnapshotInfo storageSnapshotInfo;

    public PluginBackupRepository getTargetBackupRepository() {
        return targetBackupRepository;
    }

    public VmBackupJob setTargetBackupRepository(PluginBackupRepository targetBackupRepository) {
        this.targetBackupRepository = targetBackupRepository;
        return this;
    }

    public VmwarePluginBackupObject getTargetBackupObject() {
        return targetBackupObject;
    }

    public VmBackupJob setTargetBackupObject(VmwarePluginBackupObject targetBackupObject) {
        this.targetBackupObject = targetBackupObject;
        return this;
    }

    public boolean isFullBackup() {
        return fullBackup;
    }

    public VmBackupJob setFullBackup(boolean fullBackup) {
        this.fullBackup = fullBackup;
        return this;
    }

    public JobConstants.FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public VmBackupJob setFullBackupMode(JobConstants.FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
        return this;
    }

    public byte[] getSourceVmMetadata() {
        return sourceVmMetadata;
    }

    public VmBackupJob setSourceVmMetadata(byte[] sourceVmMetadata) {
        this.sourceVmMetadata = sourceVmMetadata;
        return this;
    }

    public VmBackupMappingInfo getVmMappingInfo() {
        return vmMappingInfo;
    }

    public VmBackupJob setVmMappingInfo(VmBackupMappingInfo vmMappingInfo) {
        this.vmMappingInfo = vmMappingInfo;
        return this;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public VmBackupJob setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public VmBackupJob setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
        return this;
    }

    public boolean isSkipVmwareToolsOutdatedChecking() {
        return skipVmwareToolsOutdatedChecking;
    }

    public VmBackupJob setSkipVmwareToolsOutdatedChecking(boolean skipVmwareToolsOutdatedChecking) {
        this.skipVmwareToolsOutdatedChecking = skipVmwareToolsOutdatedChecking;
        return this;
    }

    public boolean isSourceVmTemplate() {
        return sourceVmTemplate;
    }

    public VmBackupJob setSourceVmTemplate(boolean sourceVmTemplate) {
        this.sourceVmTemplate = sourceVmTemplate;
        return this;
    }

    public boolean isUseStorageSnapshot() {
        return useStorageSnapshot;
    }

    public VmBackupJob setUseStorageSnapshot(boolean useStorageSnapshot) {
        this.useStorageSnapshot = useStorageSnapshot;
        return this;
    }

    public StorageSnapshotInfo getStorageSnapshotInfo() {
        return storageSnapshotInfo;
    }

    public VmBackupJob setStorageSnapshotInfo(StorageSnapshotInfo storageSnapshotInfo) {
        this.storageSnapshotInfo = storageSnapshotInfo;
        return this;
    }

    @Override
    public Integer getBlockSize() {
        return blockSize;
    }
}
