// Stand-in for the director's plug-in API (Nutanix plug-in).
package com.company.product.api.plugin.plugins.nutanix.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;

/** Backup of an AHV VM into a backup repository. */
public class VmBackupJob extends VmSaveJob<NutanixHypervisorHostInfo> implements BlockSizeAware {
    private AbstractPluginBackupObject<?> targetBackupObject;
    private PluginBackupRepository targetBackupRepository;
    private Credential credential;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private Long bandwidthLimit;
    private byte[] sourceVmMetadata;
    private String timestampFormat;
    private VmBackupMappingInfo vmMappingInfo;
    private Integer blockSize;

    public AbstractPluginBackupObject<?> getTargetBackupObject() {
        return targetBackupObject;
    }

    public void setTargetBackupObject(AbstractPluginBackupObject<?> targetBackupObject) {
        this.targetBackupObject = targetBackupObject;
    }

    public PluginBackupRepository getTargetBackupRepository() {
        return targetBackupRepository;
    }

    public void setTargetBackupRepository(PluginBackupRepository targetBackupRepository) {
        this.targetBackupRepository = targetBackupRepository;
    }

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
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

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public void setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
    }

    public byte[] getSourceVmMetadata() {
        return sourceVmMetadata;
    }

    public void setSourceVmMetadata(byte[] sourceVmMetadata) {
        this.sourceVmMetadata = sourceVmMetadata;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public void setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
    }

    public VmBackupMappingInfo getVmMappingInfo() {
        return vmMappingInfo;
    }

    public void setVmMappingInfo(VmBackupMappingInfo vmMappingInfo) {
        this.vmMappingInfo = vmMappingInfo;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
    }
}
