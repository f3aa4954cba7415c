// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.job.replication;

import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmSaveJob;
import com.company.product.api.plugin.features.realtime.replication.model.RealtimeReplicationRetentionInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import java.util.Map;

/** Replicates a VMware VM to a replica on another host, optionally in real time. */
public class VmReplicationJob extends VmSaveJob<VmwareHypervisorHostInfo> implements BlockSizeAware {
    private Integer blockSize;
    private TargetHostInfo targetHostInfo;
    private JobObjectInfo targetVm;
    private String targetVmName;
    private String lastSavepointUuid;
    private Long bandwidthLimit;
    private String timestampFormat;
    private VmReplicationMappingInfo vmMappingInfo;
    private Map<String, String> vdiskMapping;
    private Map<String, String> vnicMapping;
    private boolean skipVmwareToolsOutdatedChecking;
    private boolean skipCustomUuidGeneration;
    private boolean realtimeReplication;
    private boolean syncPhaseOfRealtimeReplication;
    private RealtimeReplicationHostInfo ioFilterDaemonHostInfo;
    private RealtimeReplicationHostInfo journalServiceHostInfo;
    private VmwareHypervisorHostInfo replicaHostInfo;
    private RealtimeReplicationRetentionInfo realtimeReplicationRetentionInfo;
    private Integer retryCount;
    private Integer retryDelay;
    private Lock transporterExclusiveLock;
    private Lock replicaExclusiveLock;

    public TargetHostInfo getTargetHostInfo() {
        return targetHostInfo;
    }

    public VmReplicationJob setTargetHostInfo(TargetHostInfo targetHostInfo) {
        this.targetHostInfo = targetHostInfo;
        return this;
    }

    public JobObjectInfo getTargetVm() {
        return targetVm;
    }

    public VmReplicationJob setTargetVm(JobObjectInfo targetVm) {
        this.targetVm = targetVm;
        return this;
    }

    public String getTargetVmName() {
        return targetVmName;
    }

    public VmReplicationJob setTargetVmName(String targetVmName) {
        this.targetVmName = targetVmName;
        return this;
    }

    public String getLastSavepointUuid() {
        return lastSavepointUuid;
    }

    public VmReplicationJob setLastSavepointUuid(String lastSavepointUuid) {
        this.lastSavepointUuid = lastSavepointUuid;
        return this;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public VmReplicationJob setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public VmReplicationJob setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
        return this;
    }

    public VmReplicationMappingInfo getVmMappingInfo() {
        return vmMappingInfo;
    }

    public VmReplicationJob setVmMappingInfo(VmReplicationMappingInfo vmMappingInfo) {
        this.vmMappingInfo = vmMappingInfo;
        return this;
    }

    public Map<String, String> getVdiskMapping() {
        return vdiskMapping;
    }

    public VmReplicationJob setVdiskMapping(Map<String, String> vdiskMapping) {
        this.vdiskMapping = vdiskMapping;
        return this;
    }

    public Map<String, String> getVnicMapping() {
        return vnicMapping;
    }

    public VmReplicationJob setVnicMapping(Map<String, String> vnicMapping) {
        this.vnicMapping = vnicMapping;
        return this;
    }

    public boolean isSkipVmwareToolsOutdatedChecking() {
        return skipVmwareToolsOutdatedChecking;
    }

    public VmReplicationJob setSkipVmwareToolsOutdatedChecking(boolean skipVmwareToolsOutdatedChecking) {
        this.skipVmwareToolsOutdatedChecking = skipVmwareToolsOutdatedChecking;
        return this;
    }

    public boolean isSkipCustomUuidGeneration() {
        return skipCustomUuidGeneration;
    }

    public VmReplicationJob setSkipCustomUuidGeneration(boolean skipCustomUuidGeneration) {
        this.skipCustomUuidGeneration = skipCustomUuidGeneration;
        return this;
    }

    public boolean isRealtimeReplication() {
        return realtimeReplication;
    }

    public VmReplicationJob setRealtimeReplication(boolean realtimeReplication) {
        this.realtimeReplication = realtimeReplication;
        return this;
    }

    public boolean isSyncPhaseOfRealtimeReplication() {
        return syncPhaseOfRealtimeReplication;
    }

    public VmReplicationJob setSyncPhaseOfRealtimeReplication(boolean syncPhaseOfRealtimeReplication) {
        this.syncPhaseOfRealtimeReplication = syncPhaseOfRealtimeReplication;
        return this;
    }

    public RealtimeReplicationHostInfo getIoFilterDaemonHostInfo() {
        return ioFilterDaemonHostInfo;
    }

    public VmReplicationJob setIoFilterDaemonHostInfo(RealtimeReplicationHostInfo ioFilterDaemonHostInfo) {
        this.ioFilterDaemonHostInfo = ioFilterDaemonHostInfo;
        return this;
    }

    public RealtimeReplicationHostInfo getJournalServiceHostInfo() {
        return journalServiceHostInfo;
    }

    public VmReplicationJob setJournalServiceHostInfo(RealtimeReplicationHostInfo journalServiceHostInfo) {
        this.journalServiceHostInfo = journalServiceHostInfo;
        return this;
    }

    public VmwareHypervisorHostInfo getReplicaHostInfo() {
        return replicaHostInfo;
    }

    public VmReplicationJob setReplicaHostInfo(VmwareHypervisorHostInfo replicaHostInfo) {
        this.replicaHostInfo = replicaHostInfo;
        return this;
    }

    public RealtimeReplicationRetentionInfo getRealtimeReplicationRetentionInfo() {
        return realtimeReplicationRetentionInfo;
    }

    public VmReplicationJob setRealtimeReplicationRetentionInfo(RealtimeReplicationRetentionInfo realtimeReplicationRetentionInfo) {
        this.realtimeReplicationRetentionInfo = realtimeReplicationRetentionInfo;
        return this;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public VmReplicationJob setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public Integer getRetryDelay() {
        return retryDelay;
    }

    public VmReplicationJob setRetryDelay(Integer retryDelay) {
        this.retryDelay = retryDelay;
        return this;
    }

    public Lock getTransporterExclusiveLock() {
        return transporterExclusiveLock;
    }

    public VmReplicationJob setTransporterExclusiveLock(Lock transporterExclusiveLock) {
        this.transporterExclusiveLock = transporterExclusiveLock;
        return this;
    }

    public Lock getReplicaExclusiveLock() {
        return replicaExclusiveLock;
    }

    public VmReplicationJob setReplicaExclusiveLock(Lock replicaExclusiveLock) {
        this.replicaExclusiveLock = replicaExclusiveLock;
        return this;
    }

    @Override
    public Integer getBlockSize() {
        return blockSize;
    }
}
