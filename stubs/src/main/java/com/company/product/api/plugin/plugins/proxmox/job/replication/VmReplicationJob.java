// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.job.replication;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.VmMappingInfo;
import java.util.HashMap;
import java.util.Map;

/** Replication of a Proxmox VM to a replica VM on another node. */
public class VmReplicationJob extends VmSaveJob<ProxmoxHypervisorHostInfo> implements BlockSizeAware {
    private Integer blockSize;
    private ProxmoxHypervisorHostInfo targetHostInfo;
    private TransporterHostInfo sourceRelayTransporter;
    private TransporterHostInfo targetRelayTransporter;
    private JobObjectInfo targetVm;
    private String targetVmName;
    private String lastSavepointUuid;
    private VmMappingInfo vmMappingInfo;
    private Map<String, String> vdiskMapping = new HashMap<>();
    private Map<String, String> vnicMapping = new HashMap<>();
    private Map<String, String> vnicVlanMapping = new HashMap<>();
    private Long bandwidthLimit;
    private String timestampFormat;
    private boolean failback;

    public ProxmoxHypervisorHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public void setTargetHostInfo(ProxmoxHypervisorHostInfo targetHostInfo) {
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

    public Map<String, String> getVdiskMapping() {
        return vdiskMapping;
    }

    public void setVdiskMapping(Map<String, String> vdiskMapping) {
        this.vdiskMapping = vdiskMapping;
    }

    public Map<String, String> getVnicMapping() {
        return vnicMapping;
    }

    public void setVnicMapping(Map<String, String> vnicMapping) {
        this.vnicMapping = vnicMapping;
    }

    public Map<String, String> getVnicVlanMapping() {
        return vnicVlanMapping;
    }

    public void setVnicVlanMapping(Map<String, String> vnicVlanMapping) {
        this.vnicVlanMapping = vnicVlanMapping;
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

    public boolean isFailback() {
        return failback;
    }

    public void setFailback(boolean failback) {
        this.failback = failback;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
    }
}
