// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vme.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vme.common.VmeHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeManagerInfo;
import com.company.product.api.plugin.plugins.vme.repository.model.VmePluginBackupObject;
import java.util.List;

/** Backs up a VME VM to a repository. */
public class VmBackupJob extends VmSaveJob<VmeHypervisorHostInfo> implements BlockSizeAware {
    private Integer blockSize;
    private PluginBackupRepository targetBackupRepository;
    private VmePluginBackupObject targetBackupObject;
    private String customTargetBackupUuid;
    private String lastSavepointUuid;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private byte[] sourceVmMetadata;
    private VmBackupMappingInfo vmMappingInfo;
    private Long bandwidthLimit;
    private String timestampFormat;
    private VmeManagerInfo managerInfo;
    private String domainName;
    private Long sourceVmId;
    private Long sourceServerId;
    private Long sourceVmCoreCount;
    private Long sourceVmMemoryMb;
    private List<VmBackupDiskInfo> sourceDisks;
    private List<VmBackupNicInfo> sourceNics;
    private String checkpointName;

    public PluginBackupRepository getTargetBackupRepository() {
        return targetBackupRepository;
    }

    public VmBackupJob setTargetBackupRepository(PluginBackupRepository targetBackupRepository) {
        this.targetBackupRepository = targetBackupRepository;
        return this;
    }

    public VmePluginBackupObject getTargetBackupObject() {
        return targetBackupObject;
    }

    public VmBackupJob setTargetBackupObject(VmePluginBackupObject targetBackupObject) {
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

    public String getLastSavepointUuid() {
        return lastSavepointUuid;
    }

    public VmBackupJob setLastSavepointUuid(String lastSavepointUuid) {
        this.lastSavepointUuid = lastSavepointUuid;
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

    public VmeManagerInfo getManagerInfo() {
        return managerInfo;
    }

    public VmBackupJob setManagerInfo(VmeManagerInfo managerInfo) {
        this.managerInfo = managerInfo;
        return this;
    }

    public String getDomainName() {
        return domainName;
    }

    public VmBackupJob setDomainName(String domainName) {
        this.domainName = domainName;
        return this;
    }

    public Long getSourceVmId() {
        return sourceVmId;
    }

    public VmBackupJob setSourceVmId(Long sourceVmId) {
        this.sourceVmId = sourceVmId;
        return this;
    }

    public Long getSourceServerId() {
        return sourceServerId;
    }

    public VmBackupJob setSourceServerId(Long sourceServerId) {
        this.sourceServerId = sourceServerId;
        return this;
    }

    public Long getSourceVmCoreCount() {
        return sourceVmCoreCount;
    }

    public VmBackupJob setSourceVmCoreCount(Long sourceVmCoreCount) {
        this.sourceVmCoreCount = sourceVmCoreCount;
        return this;
    }

    public Long getSourceVmMemoryMb() {
        return sourceVmMemoryMb;
    }

    public VmBackupJob setSourceVmMemoryMb(Long sourceVmMemoryMb) {
        this.sourceVmMemoryMb = sourceVmMemoryMb;
        return this;
    }

    public List<VmBackupDiskInfo> getSourceDisks() {
        return sourceDisks;
    }

    public VmBackupJob setSourceDisks(List<VmBackupDiskInfo> sourceDisks) {
        this.sourceDisks = sourceDisks;
        return this;
    }

    public List<VmBackupNicInfo> getSourceNics() {
        return sourceNics;
    }

    public VmBackupJob setSourceNics(List<VmBackupNicInfo> sourceNics) {
        this.sourceNics = sourceNics;
        return this;
    }

    public String getCheckpointName() {
        return checkpointName;
    }

    public VmBackupJob setCheckpointName(String checkpointName) {
        this.checkpointName = checkpointName;
        return this;
    }

    @Override
    public Integer getBlockSize() {
        return blockSize;
    }
}
