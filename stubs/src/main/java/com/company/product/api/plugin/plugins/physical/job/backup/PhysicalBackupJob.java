// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import java.util.Map;

/** Backs up a physical machine, volume by volume through snapshots, to a repository. */
public class PhysicalBackupJob extends StatefulJob implements SupportsDirectConnectProxyTransporterInfo, SupportsProfiling, BlockSizeAware {
    private Integer blockSize;
    private JobObjectInfo sourcePm;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TransporterHostInfo targetProxyTransporter;
    private PluginBackupRepository targetBackupRepository;
    private byte[] sourcePmMetadata;
    private Credential credential;
    private TransporterHostInfo proxyTransporter;
    private PhysicalPluginBackupObject targetBackupObject;
    private String customTargetBackupUuid;
    private String timestampFormat;
    private Map<String, Boolean> diskMapping;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private Map<String, VolumeMappingInfo> volumeMapping;
    private Long bandwidthLimit;
    private int snapshotSize;
    private int disksToProcess;
    private boolean encryptData;
    private boolean fullBackup;
    private boolean useAppAwareProcessing;
    private boolean ignoreAppAwareProcessingFailure;
    private boolean profilingEnabled;
    private CollectHostInfoResponse hostInfoResponse;
    private TransporterHostProxyInfo transporterHostProxyInfo;

    public JobObjectInfo getSourcePm() {
        return sourcePm;
    }

    public PhysicalBackupJob setSourcePm(JobObjectInfo sourcePm) {
        this.sourcePm = sourcePm;
        return this;
    }

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public PhysicalBackupJob setSourceTransporter(TransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public TransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public PhysicalBackupJob setTargetTransporter(TransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
        return this;
    }

    public TransporterHostInfo getTargetProxyTransporter() {
        return targetProxyTransporter;
    }

    public PhysicalBackupJob setTargetProxyTransporter(TransporterHostInfo targetProxyTransporter) {
        this.targetProxyTransporter = targetProxyTransporter;
        return this;
    }

    public PluginBackupRepository getTargetBackupRepository() {
        return targetBackupRepository;
    }

    public PhysicalBackupJob setTargetBackupRepository(PluginBackupRepository targetBackupRepository) {
        this.targetBackupRepository = targetBackupRepository;
        return this;
    }

    public byte[] getSourcePmMetadata() {
        return sourcePmMetadata;
    }

    public PhysicalBackupJob setSourcePmMetadata(byte[] sourcePmMetadata) {
        this.sourcePmMetadata = sourcePmMetadata;
        return this;
    }

    public Credential getCredential() {
        return credential;
    }

    public PhysicalBackupJob setCredential(Credential credential) {
        this.credential = credential;
        return this;
    }

    public TransporterHostInfo getProxyTransporter() {
        return proxyTransporter;
    }

    public PhysicalBackupJob setProxyTransporter(TransporterHostInfo proxyTransporter) {
        this.proxyTransporter = proxyTransporter;
        return this;
    }

    public PhysicalPluginBackupObject getTargetBackupObject() {
        return targetBackupObject;
    }

    public PhysicalBackupJob setTargetBackupObject(PhysicalPluginBackupObject targetBackupObject) {
        this.targetBackupObject = targetBackupObject;
        return this;
    }

    public String getCustomTargetBackupUuid() {
        return customTargetBackupUuid;
    }

    public PhysicalBackupJob setCustomTargetBackupUuid(String customTargetBackupUuid) {
        this.customTargetBackupUuid = customTargetBackupUuid;
        return this;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public PhysicalBackupJob setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
        return this;
    }

    public Map<String, Boolean> getDiskMapping() {
        return diskMapping;
    }

    public PhysicalBackupJob setDiskMapping(Map<String, Boolean> diskMapping) {
        this.diskMapping = diskMapping;
        return this;
    }

    public JobConstants.DIFF_TRACKING_MODE getDiffTrackingMode() {
        return diffTrackingMode;
    }

    public PhysicalBackupJob setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE diffTrackingMode) {
        this.diffTrackingMode = diffTrackingMode;
        return this;
    }

    public JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public PhysicalBackupJob setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
        return this;
    }

    public JobConstants.FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public PhysicalBackupJob setFullBackupMode(JobConstants.FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
        return this;
    }

    public Map<String, VolumeMappingInfo> getVolumeMapping() {
        return volumeMapping;
    }

    public PhysicalBackupJob setVolumeMapping(Map<String, VolumeMappingInfo> volumeMapping) {
        this.volumeMapping = volumeMapping;
        return this;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public PhysicalBackupJob setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }

    public int getSnapshotSize() {
        return snapshotSize;
    }

    public PhysicalBackupJob setSnapshotSize(int snapshotSize) {
        this.snapshotSize = snapshotSize;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public PhysicalBackupJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public boolean isEncryptData() {
        return encryptData;
    }

    public PhysicalBackupJob setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
        return this;
    }

    public boolean isFullBackup() {
        return fullBackup;
    }

    public PhysicalBackupJob setFullBackup(boolean fullBackup) {
        this.fullBackup = fullBackup;
        return this;
    }

    public boolean isUseAppAwareProcessing() {
        return useAppAwareProcessing;
    }

    public PhysicalBackupJob setUseAppAwareProcessing(boolean useAppAwareProcessing) {
        this.useAppAwareProcessing = useAppAwareProcessing;
        return this;
    }

    public boolean isIgnoreAppAwareProcessingFailure() {
        return ignoreAppAwareProcessingFailure;
    }

    public PhysicalBackupJob setIgnoreAppAwareProcessingFailure(boolean ignoreAppAwareProcessingFailure) {
        this.ignoreAppAwareProcessingFailure = ignoreAppAwareProcessingFailure;
        return this;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public PhysicalBackupJob setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
        return this;
    }

    public CollectHostInfoResponse getHostInfoResponse() {
        return hostInfoResponse;
    }

    public PhysicalBackupJob setHostInfoResponse(CollectHostInfoResponse hostInfoResponse) {
        this.hostInfoResponse = hostInfoResponse;
        return this;
    }

    public TransporterHostProxyInfo getTransporterHostProxyInfo() {
        return transporterHostProxyInfo;
    }

    public PhysicalBackupJob setTransporterHostProxyInfo(TransporterHostProxyInfo transporterHostProxyInfo) {
        this.transporterHostProxyInfo = transporterHostProxyInfo;
        return this;
    }

    @Override
    public Integer getBlockSize() {
        return blockSize;
    }
}
