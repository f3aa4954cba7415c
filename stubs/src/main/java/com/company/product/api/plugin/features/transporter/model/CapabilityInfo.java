// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.model;

public class CapabilityInfo {
    private String os;
    private boolean awsEc2Support;
    private boolean awsS3Support;
    private boolean azureBlobSupport;
    private boolean cifsShareSupport;
    private boolean nfsShareSupport;
    private boolean directConnectSupport;
    private boolean executeCommandSupport;
    private boolean flashVmBootSupport;
    private boolean hpeStoreOnceCatalystSupport;
    private boolean linuxGuestsRecoverySupport;
    private boolean windowsGuestsRecoverySupport;
    private boolean msHypervSupport;
    private boolean nutanixSupport;
    private boolean olrSupport;
    private boolean repositoryEncryptionSupport;
    private boolean repositoryManagementSupport;
    private boolean saaSRepositorySupport;
    private boolean supportsBottleneckDetection;
    private boolean tapeManagementSupport;
    private boolean vmwarevSpherePre55Support;
    private boolean vmwarevSphereSupport;
    private boolean freeBsd;

    public String getOs() {
        return os;
    }

    public CapabilityInfo setOs(String os) {
        this.os = os;
        return this;
    }

    public boolean isAwsEc2Support() {
        return awsEc2Support;
    }

    public CapabilityInfo setAwsEc2Support(boolean awsEc2Support) {
        this.awsEc2Support = awsEc2Support;
        return this;
    }

    public boolean isAwsS3Support() {
        return awsS3Support;
    }

    public CapabilityInfo setAwsS3Support(boolean awsS3Support) {
        this.awsS3Support = awsS3Support;
        return this;
    }

    public boolean isAzureBlobSupport() {
        return azureBlobSupport;
    }

    public CapabilityInfo setAzureBlobSupport(boolean azureBlobSupport) {
        this.azureBlobSupport = azureBlobSupport;
        return this;
    }

    public boolean isCifsShareSupport() {
        return cifsShareSupport;
    }

    public CapabilityInfo setCifsShareSupport(boolean cifsShareSupport) {
        this.cifsShareSupport = cifsShareSupport;
        return this;
    }

    public boolean isNfsShareSupport() {
        return nfsShareSupport;
    }

    public CapabilityInfo setNfsShareSupport(boolean nfsShareSupport) {
        this.nfsShareSupport = nfsShareSupport;
        return this;
    }

    public boolean isDirectConnectSupport() {
        return directConnectSupport;
    }

    public CapabilityInfo setDirectConnectSupport(boolean directConnectSupport) {
        this.directConnectSupport = directConnectSupport;
        return this;
    }

    public boolean isExecuteCommandSupport() {
        return executeCommandSupport;
    }

    public CapabilityInfo setExecuteCommandSupport(boolean executeCommandSupport) {
        this.executeCommandSupport = executeCommandSupport;
        return this;
    }

    public boolean isFlashVmBootSupport() {
        return flashVmBootSupport;
    }

    public CapabilityInfo setFlashVmBootSupport(boolean flashVmBootSupport) {
        this.flashVmBootSupport = flashVmBootSupport;
        return this;
    }

    public boolean isHpeStoreOnceCatalystSupport() {
        return hpeStoreOnceCatalystSupport;
    }

    public CapabilityInfo setHpeStoreOnceCatalystSupport(boolean hpeStoreOnceCatalystSupport) {
        this.hpeStoreOnceCatalystSupport = hpeStoreOnceCatalystSupport;
        return this;
    }

    public boolean isLinuxGuestsRecoverySupport() {
        return linuxGuestsRecoverySupport;
    }

    public CapabilityInfo setLinuxGuestsRecoverySupport(boolean linuxGuestsRecoverySupport) {
        this.linuxGuestsRecoverySupport = linuxGuestsRecoverySupport;
        return this;
    }

    public boolean isWindowsGuestsRecoverySupport() {
        return windowsGuestsRecoverySupport;
    }

    public CapabilityInfo setWindowsGuestsRecoverySupport(boolean windowsGuestsRecoverySupport) {
        this.windowsGuestsRecoverySupport = windowsGuestsRecoverySupport;
        return this;
    }

    public boolean isMsHypervSupport() {
        return msHypervSupport;
    }

    public CapabilityInfo setMsHypervSupport(boolean msHypervSupport) {
        this.msHypervSupport = msHypervSupport;
        return this;
    }

    public boolean isNutanixSupport() {
        return nutanixSupport;
    }

    public CapabilityInfo setNutanixSupport(boolean nutanixSupport) {
        this.nutanixSupport = nutanixSupport;
        return this;
    }

    public boolean isOlrSupport() {
        return olrSupport;
    }

    public CapabilityInfo setOlrSupport(boolean olrSupport) {
        this.olrSupport = olrSupport;
        return this;
    }

    public boolean isRepositoryEncryptionSupport() {
        return repositoryEncryptionSupport;
    }

    public CapabilityInfo setRepositoryEncryptionSupport(boolean repositoryEncryptionSupport) {
        this.repositoryEncryptionSupport = repositoryEncryptionSupport;
        return this;
    }

    public boolean isRepositoryManagementSupport() {
        return repositoryManagementSupport;
    }

    public CapabilityInfo setRepositoryManagementSupport(boolean repositoryManagementSupport) {
        this.repositoryManagementSupport = repositoryManagementSupport;
        return this;
    }

    public boolean isSaaSRepositorySupport() {
        return saaSRepositorySupport;
    }

    public CapabilityInfo setSaaSRepositorySupport(boolean saaSRepositorySupport) {
        this.saaSRepositorySupport = saaSRepositorySupport;
        return this;
    }

    public boolean isSupportsBottleneckDetection() {
        return supportsBottleneckDetection;
    }

    public CapabilityInfo setSupportsBottleneckDetection(boolean supportsBottleneckDetection) {
        this.supportsBottleneckDetection = supportsBottleneckDetection;
        return this;
    }

    public boolean isTapeManagementSupport() {
        return tapeManagementSupport;
    }

    public CapabilityInfo setTapeManagementSupport(boolean tapeManagementSupport) {
        this.tapeManagementSupport = tapeManagementSupport;
        return this;
    }

    public boolean isVmwarevSpherePre55Support() {
        return vmwarevSpherePre55Support;
    }

    public CapabilityInfo setVmwarevSpherePre55Support(boolean vmwarevSpherePre55Support) {
        this.vmwarevSpherePre55Support = vmwarevSpherePre55Support;
        return this;
    }

    public boolean isVmwarevSphereSupport() {
        return vmwarevSphereSupport;
    }

    public CapabilityInfo setVmwarevSphereSupport(boolean vmwarevSphereSupport) {
        this.vmwarevSphereSupport = vmwarevSphereSupport;
        return this;
    }

    public boolean isFreeBsd() {
        return freeBsd;
    }

    public CapabilityInfo setFreeBsd(boolean freeBsd) {
        this.freeBsd = freeBsd;
        return this;
    }
}
