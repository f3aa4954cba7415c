// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.hyperv.job.replication;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.VmMappingInfo;

import java.util.Map;

/** Replicates one Hyper-V VM to a replica VM on a target host. */
public class VmReplicationJob extends VmSaveJob<HypervHypervisorHostInfo> implements BlockSizeAware {
    private HypervHypervisorHostInfo targetHostInfo;
    private TransporterHostInfo sourceRelayTransporter;
    private TransporterHostInfo targetRelayTransporter;
    private JobObjectInfo targetVm;
    private String targetVmName;
    private String lastSavepointUuid;
    private VmMappingInfo vmMappingInfo;
    private Credential credential;
    private boolean enableAppAwareAgentMode;
    private Long bandwidthLimit;
    private String timestampFormat;
    private Integer blockSize;

    public HypervHypervisorHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public void setTargetHostInfo(HypervHypervisorHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
    }

    public TransporterHostInfo getSourceRelayTransporter() {
        return sourceRelayTransporter;
    }

    public void setSourceRelayTransporter(TransporterHostInfo sourceRelayTransporter) {
        this.sourceRelayTransporter = sourceRelayTransporter;
    }

    public TransporterHostInfo getTargetRelayTransporter() {
        return targetRelayTransporter;
    }

    public void setTargetRelayTransporter(TransporterHostInfo targetRelayTransporter) {
        this.targetRelayTransporter = targetRelayTransporter;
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

    public String getLastSavepointUuid() {
        return lastSavepointUuid;
    }

    public void setLastSavepointUuid(String lastSavepointUuid) {
        this.lastSavepointUuid = lastSavepointUuid;
    }

    public VmMappingInfo getVmMappingInfo() {
        return vmMappingInfo;
    }

    public void setVmMappingInfo(VmMappingInfo vmMappingInfo) {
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

    public Map<String, String> getVnicMapping() {
        return null == vmMappingInfo ? null : vmMappingInfo.getVnicMapping();
    }

    public Map<String, String> getVdiskMapping() {
        return null == vmMappingInfo ? null : vmMappingInfo.getVdiskMapping();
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
