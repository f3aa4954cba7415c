// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;

/** Backs up one Hyper-V VM into a repository. */
public class VmBackupJob extends VmSaveJob<HypervHypervisorHostInfo> implements BlockSizeAware {
    private PluginBackupRepository targetBackupRepository;
    private HypervPluginBackupObject targetBackupObject;
    private String customTargetBackupUuid;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private byte[] sourceVmMetadata;
    private VmBackupMappingInfo vmMappingInfo;
    private Credential credential;
    private boolean enableAppAwareAgentMode;
    private Long bandwidthLimit;
    private String timestampFormat;
    private Integer blockSize;

    public PluginBackupRepository getTargetBackupRepository() {
        return targetBackupRepository;
    }

    public void setTargetBackupRepository(PluginBackupRepository targetBackupRepository) {
        this.targetBackupRepository = targetBackupRepository;
    }

    public HypervPluginBackupObject getTargetBackupObject() {
        return targetBackupObject;
    }

    public void setTargetBackupObject(HypervPluginBackupObject targetBackupObject) {
        this.targetBackupObject = targetBackupObject;
    }

    public String getCustomTargetBackupUuid() {
        return customTargetBackupUuid;
    }

    public void setCustomTargetBackupUuid(String customTargetBackupUuid) {
        this.customTargetBackupUuid = customTargetBackupUuid;
    }

    public boolean isFullBackup() {
        return fullBackup;
    }

    public void setFullBackup(boolean fullBackup) {
        this.fullBackup = fullBackup;
    }

    public JobConstants.FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public void setFullBackupMode(JobConstants.FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
    }

    public byte[] getSourceVmMetadata() {
        return sourceVmMetadata;
    }

    public void setSourceVmMetadata(byte[] sourceVmMetadata) {
        this.sourceVmMetadata = sourceVmMetadata;
    }

    public VmBackupMappingInfo getVmMappingInfo() {
        return vmMappingInfo;
    }

    public void setVmMappingInfo(VmBackupMappingInfo vmMappingInfo) {
        this.vmMappingInfo = vmMappingInfo;
    }

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    public boolean isEnableAppAwareAgentMode() {
        return enableAppAwareAgentMode;
    }

    public void setEnableAppAwareAgentMode(boolean enableAppAwareAgentMode) {
        this.enableAppAwareAgentMode = enableAppAwareAgentMode;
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

    /** The block size of the target's data, null when the target decides. */
    @Override
    public Integer getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
    }
}
