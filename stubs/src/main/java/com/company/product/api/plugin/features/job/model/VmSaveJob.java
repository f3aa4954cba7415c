// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.HostInfo;

/** A job that saves a VM (backup or replication): the VM, its host and how its data is read. */
public class VmSaveJob<H extends HostInfo> extends StatefulJob implements SupportsProfiling {
    private H sourceHostInfo;
    private JobObjectInfo sourceVm;
    private boolean sourceVmClustered;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TransporterHostInfo sourceProxyTransporter;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
    private int disksToProcess;
    private boolean useAppAwareProcessing;
    private boolean ignoreAppAwareProcessingFailure;
    private boolean skipSwap;
    private boolean skipUnusedBlocks;
    private boolean checkSkipUnusedBlocks;
    private boolean profilingEnabled;
    private boolean resetCbt;
    private JobConstants.TRANSPORTER_MODE transporterMode;

    public H getSourceHostInfo() {
        return sourceHostInfo;
    }

    public void setSourceHostInfo(H sourceHostInfo) {
        this.sourceHostInfo = sourceHostInfo;
    }

    public JobObjectInfo getSourceVm() {
        return sourceVm;
    }

    public void setSourceVm(JobObjectInfo sourceVm) {
        this.sourceVm = sourceVm;
    }

    public boolean sourceVmIsClustered() {
        return sourceVmClustered;
    }

    public void setSourceVmClustered(boolean sourceVmClustered) {
        this.sourceVmClustered = sourceVmClustered;
    }

    public TransporterHostInfo getSourceTransporter() {
        return sourceTransporter;
    }

    public void setSourceTransporter(TransporterHostInfo sourceTransporter) {
        this.sourceTransporter = sourceTransporter;
    }

    public TransporterHostInfo getTargetTransporter() {
        return targetTransporter;
    }

    public void setTargetTransporter(TransporterHostInfo targetTransporter) {
        this.targetTransporter = targetTransporter;
    }

    /** The Transporter that relays to the source host, null when it is reached directly. */
    public TransporterHostInfo getSourceProxyTransporter() {
        return sourceProxyTransporter;
    }

    public void setSourceProxyTransporter(TransporterHostInfo sourceProxyTransporter) {
        this.sourceProxyTransporter = sourceProxyTransporter;
    }

    public JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public void setNetworkAccelerationMode(JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
    }

    public boolean isEncryptData() {
        return encryptData;
    }

    public void setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
    }

    public JobConstants.DIFF_TRACKING_MODE getDiffTrackingMode() {
        return diffTrackingMode;
    }

    public void setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE diffTrackingMode) {
        this.diffTrackingMode = diffTrackingMode;
    }

    public JobConstants.DIFF_TRACKING_FALLBACK_ACTION getDiffTrackingFallbackAction() {
        return diffTrackingFallbackAction;
    }

    public void setDiffTrackingFallbackAction(JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction) {
        this.diffTrackingFallbackAction = diffTrackingFallbackAction;
    }

    public int getDisksToProcess() {
        return disksToProcess;
    }

    public void setDisksToProcess(int disksToProcess) {
        this.disksToProcess = disksToProcess;
    }

    public boolean isUseAppAwareProcessing() {
        return useAppAwareProcessing;
    }

    public void setUseAppAwareProcessing(boolean useAppAwareProcessing) {
        this.useAppAwareProcessing = useAppAwareProcessing;
    }

    public boolean isIgnoreAppAwareProcessingFailure() {
        return ignoreAppAwareProcessingFailure;
    }

    public void setIgnoreAppAwareProcessingFailure(boolean ignoreAppAwareProcessingFailure) {
        this.ignoreAppAwareProcessingFailure = ignoreAppAwareProcessingFailure;
    }

    public boolean isSkipSwap() {
        return skipSwap;
    }

    public void setSkipSwap(boolean skipSwap) {
        this.skipSwap = skipSwap;
    }

    public boolean isSkipUnusedBlocks() {
        return skipUnusedBlocks;
    }

    public void setSkipUnusedBlocks(boolean skipUnusedBlocks) {
        this.skipUnusedBlocks = skipUnusedBlocks;
    }

    public boolean isCheckSkipUnusedBlocks() {
        return checkSkipUnusedBlocks;
    }

    public void setCheckSkipUnusedBlocks(boolean checkSkipUnusedBlocks) {
        this.checkSkipUnusedBlocks = checkSkipUnusedBlocks;
    }

    @Override
    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public void setProfilingEnabled(boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
    }

    public JobConstants.TRANSPORTER_MODE getTransporterMode() {
        return transporterMode;
    }

    public void setTransporterMode(JobConstants.TRANSPORTER_MODE transporterMode) {
        this.transporterMode = transporterMode;
    }

    /** Whether changed block tracking of the VM is reset before the data is read. */
    public boolean isResetCbt() {
        return resetCbt;
    }

    public void setResetCbt(boolean resetCbt) {
        this.resetCbt = resetCbt;
    }
}
