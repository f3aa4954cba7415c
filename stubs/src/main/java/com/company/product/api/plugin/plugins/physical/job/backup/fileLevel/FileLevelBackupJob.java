// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.job.backup.fileLevel;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BlockSizeAware;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.SectorSizeAware;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.SupportsDirectConnectProxyTransporterInfo;
import com.company.product.api.plugin.features.job.model.SupportsProfiling;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginBackupObject;
import java.util.List;
import java.util.Map;

/** Backs up chosen folders of a physical machine, read from volume snapshots, to a repository. */
public class FileLevelBackupJob extends StatefulJob implements SupportsDirectConnectProxyTransporterInfo, SupportsProfiling, BlockSizeAware, SectorSizeAware {
    private Integer blockSize;
    private Integer sectorSize;
    private JobObjectInfo sourcePm;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TransporterHostInfo targetProxyTransporter;
    private PluginBackupRepository targetBackupRepository;
    private byte[] sourceFileLevelMetadata;
    private List<String> sourceFolders;
    private TransporterHostInfo sourceProxyTransporter;
    private TransporterHostInfo targetRelayTransporter;
    private FileLevelPluginBackupObject targetBackupObject;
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

    public FileLevelBackupJob setSourcePm(JobObjectInfo sourcePm) {
        this.sourcePm = sourcePm;
        return this;
    }

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public FileLevelBackupJob setSourceTransporter(TransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
        return this;
    }

    public TransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public FileLevelBackupJob setTargetTransporter(TransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
        return this;
    }

    public TransporterHostInfo getTargetProxyTransporter() {
        return targetProxyTransporter;
    }

    public FileLevelBackupJob setTargetProxyTransporter(TransporterHostInfo targetProxyTransporter) {
        this.targetProxyTransporter = targetProxyTransporter;
        return this;
    }

    public PluginBackupRepository getTargetBackupRepository() {
        return targetBackupRepository;
    }

    public FileLevelBackupJob setTargetBackupRepository(PluginBackupRepository targetBackupRepository) {
        this.targetBackupRepository = targetBackupRepository;
        return this;
    }

    public byte[] getSourceFileLevelMetadata() {
        return sourceFileLevelMetadata;
    }

    public FileLevelBackupJob setSourceFileLevelMetadata(byte[] sourceFileLevelMetadata) {
        this.sourceFileLevelMetadata = sourceFileLevelMetadata;
        return this;
    }

    public List<String> getSourceFolders() {
        return sourceFolders;
    }

    public FileLevelBackupJob setSourceFolders(List<String> sourceFolders) {
        this.sourceFolders = sourceFolders;
        return this;
    }

    public TransporterHostInfo getSourceProxyTransporter() {
        return sourceProxyTransporter;
    }

    public FileLevelBackupJob setSourceProxyTransporter(TransporterHostInfo sourceProxyTransporter) {
        this.sourceProxyTransporter = sourceProxyTransporter;
        return this;
    }

    public TransporterHostInfo getTargetRelayTransporter() {
        return targetRelayTransporter;
    }

    public FileLevelBackupJob setTargetRelayTransporter(TransporterHostInfo targetRelayTransporter) {
        this.targetRelayTransporter = targetRelayTransporter;
        return this;
    }

    public FileLevelPluginBackupObject getTargetBackupObject() {
        return targetBackupObject;
    }

    public FileLevelBackupJob setTargetBackupObject(FileLevelPluginBackupObject targetBackupObject) {
        this.targetBackupObject = targetBackupObject;
        return this;
    }

    public JobConstants.DIFF_TRACKING_MODE getDiffTrackingMode() {
        return diffTrackingMode;
    }

    public FileLevelBackupJob setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE diffTrackingMode) {
        this.diffTrackingMode = diffTrackingMode;
        return this;
    }

    public JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public FileLevelBackupJob setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
        return this;
    }

    public JobConstants.FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public FileLevelBackupJob setFullBackupMode(JobConstants.FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
        return this;
    }

    public Map<String, VolumeMappingInfo> getVolumeMapping() {
        return volumeMapping;
    }

    public FileLevelBackupJob setVolumeMapping(Map<String, VolumeMappingInfo> volumeMapping) {
        this.volumeMapping = volumeMapping;
        return this;
    }

    public Long getBandwidthLimit() {
        return bandwidthLimit;
    }

    public FileLevelBackupJob setBandwidthLimit(Long bandwidthLimit) {
        this.bandwidthLimit = bandwidthLimit;
        return this;
    }

    public int getSnapshotSize() {
        return snapshotSize;
    }

    public FileLevelBackupJob setSnapshotSize(int snapshotSize) {
        this.snapshotSize = snapshotSize;
        return this;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public FileLevelBackupJob setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
        return this;
    }

    public boolean isEncryptData() {
        return encryptData;
    }

    public FileLevelBackupJob setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
        return this;
    }

    public boolean isFullBackup() {
        return fullBackup;
    }

    public FileLevelBackupJob setFullBackup(boolean fullBackup) {
        this.fullBackup = fullBackup;
        return this;
    }

    public boolean isUseAppAwareProcessing() {
        return useAppAwareProcessing;
    }

    public FileLevelBackupJob setUseAppAwareProcessing(boolean useAppAwareProcessing) {
        this.useAppAwareProcessing = useAppAwareProcessing;
        return this;
    }

    public boolean isIgnoreAppAwareProcessingFailure() {
        return ignoreAppAwareProcessingFailure;
    }

    public FileLevelBackupJob setIgnoreAppAwareProcessingFailure(boolean ignoreAppAwareProcessingFailure) {
        this.ignoreAppAwareProcessingFailure = ignoreAppAwareProcessingFailure;
        return this;
    }

    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public FileLevelBackupJob setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
        return this;
    }

    public CollectHostInfoResponse getHostInfoResponse() {
        return hostInfoResponse;
    }

    public FileLevelBackupJob setHostInfoResponse(CollectHostInfoResponse hostInfoResponse) {
        this.hostInfoResponse = hostInfoResponse;
        return this;
    }

    public TransporterHostProxyInfo getTransporterHostProxyInfo() {
        return transporterHostProxyInfo;
    }

    public FileLevelBackupJob setTransporterHostProxyInfo(TransporterHostProxyInfo transporterHostProxyInfo) {
        this.transporterHostProxyInfo = transporterHostProxyInfo;
        return this;
    }

    @Override
    public Integer getBlockSize() {
        return blockSize;
    }

    @Override
    public Integer getSectorSize() {
        return sectorSize;
    }
}
