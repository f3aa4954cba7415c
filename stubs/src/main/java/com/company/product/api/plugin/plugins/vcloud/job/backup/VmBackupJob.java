// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.SupportsTransportMode;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;

/** Backs up a vCloud VM or vApp to a repository. */
public class VmBackupJob extends VmSaveJob<VcloudHypervisorHostInfo> implements SupportsTransportMode, BlockSizeAware {
    private Integer blockSize;
    private PluginBackupRepository targetBackupRepository;
    private VcloudPluginBackupObject targetBackupObject;
    private String customTargetBackupUuid;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private byte[] sourceVmMetadata;
    private VmBackupMappingInfo vmMappingInfo;
    private Long bandwidthLimit;
    private String timestampFormat;
    private boolean skipVmwareToolsOutdatedChecking;
    private JobConstants.TRANSPORT_MODE transportMode;
    private VappBackupNetworkInfo vappBackupNetworkInfo;

    public PluginBackupRepository getTargetBackupRepository() {
        return targetBackupRepository;
    }

    public VmBackupJob setTargetBackupRepository(PluginBackupRepository targetBackupRepository) {
        this.targetBackupRepository = targetBackupRepository;
        return this;
    }

    public VcloudPluginBackupObject getTargetBackupObject() {
        return targetBackupObject;
    }

    public VmBackupJob setTargetBackupObject(VcloudPluginBackupObject targetBackupObject) {
        this.targetBackupObject = targetBackupObject;
        return this;
    }

    public String getCustomTargetBackupUuid() {
        return customTargetBackupUuid;
    }

    public VmBackupJob setCustomTargetBackupUuid(String customTargetBackupUuid) {
        this.customTargetBackupUuid = customTargetBackupUuid;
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

    public JobConstants.TRANSPORT_MODE getTransportMode() {
        return transportMode;
    }

    public VmBackupJob setTransportMode(JobConstants.TRANSPORT_MODE transportMode) {
        this.transportMode = transportMode;
        return this;
    }

    public VappBackupNetworkInfo getVappBackupNetworkInfo() {
        return vappBackupNetworkInfo;
    }

    public VmBackupJob setVappBackupNetworkInfo(VappBackupNetworkInfo vappBackupNetworkInfo) {
        this.vappBackupNetworkInfo = vappBackupNetworkInfo;
        return this;
    }

    @Override
    public Integer getBlockSize() {
        return blockSize;
    }
}
