// Stand-in for the vSphere SDK data object ToolsConfigInfo (a plain class).
package com.vmware.vim25;

public class ToolsConfigInfo extends DynamicData {
    public Integer toolsVersion;

    public Integer getToolsVersion() {
        return this.toolsVersion;
    }

    public void setToolsVersion(Integer toolsVersion) {
        this.toolsVersion = toolsVersion;
    }

    public String toolsInstallType;

    public String getToolsInstallType() {
        return this.toolsInstallType;
    }

    public void setToolsInstallType(String toolsInstallType) {
        this.toolsInstallType = toolsInstallType;
    }

    public Boolean afterPowerOn;

    public Boolean isAfterPowerOn() {
        return this.afterPowerOn;
    }

    public void setAfterPowerOn(Boolean afterPowerOn) {
        this.afterPowerOn = afterPowerOn;
    }

    public Boolean afterResume;

    public Boolean isAfterResume() {
        return this.afterResume;
    }

    public void setAfterResume(Boolean afterResume) {
        this.afterResume = afterResume;
    }

    public Boolean beforeGuestStandby;

    public Boolean isBeforeGuestStandby() {
        return this.beforeGuestStandby;
    }

    public void setBeforeGuestStandby(Boolean beforeGuestStandby) {
        this.beforeGuestStandby = beforeGuestStandby;
    }

    public Boolean beforeGuestShutdown;

    public Boolean isBeforeGuestShutdown() {
        return this.beforeGuestShutdown;
    }

    public void setBeforeGuestShutdown(Boolean beforeGuestShutdown) {
        this.beforeGuestShutdown = beforeGuestShutdown;
    }

    public Boolean beforeGuestReboot;

    public Boolean isBeforeGuestReboot() {
        return this.beforeGuestReboot;
    }

    public void setBeforeGuestReboot(Boolean beforeGuestReboot) {
        this.beforeGuestReboot = beforeGuestReboot;
    }

    public String toolsUpgradePolicy;

    public String getToolsUpgradePolicy() {
        return this.toolsUpgradePolicy;
    }

    public void setToolsUpgradePolicy(String toolsUpgradePolicy) {
        this.toolsUpgradePolicy = toolsUpgradePolicy;
    }

    public String pendingCustomization;

    public String getPendingCustomization() {
        return this.pendingCustomization;
    }

    public void setPendingCustomization(String pendingCustomization) {
        this.pendingCustomization = pendingCustomization;
    }

    public CryptoKeyId customizationKeyId;

    public CryptoKeyId getCustomizationKeyId() {
        return this.customizationKeyId;
    }

    public void setCustomizationKeyId(CryptoKeyId customizationKeyId) {
        this.customizationKeyId = customizationKeyId;
    }

    public Boolean syncTimeWithHostAllowed;

    public Boolean isSyncTimeWithHostAllowed() {
        return this.syncTimeWithHostAllowed;
    }

    public void setSyncTimeWithHostAllowed(Boolean syncTimeWithHostAllowed) {
        this.syncTimeWithHostAllowed = syncTimeWithHostAllowed;
    }

    public Boolean syncTimeWithHost;

    public Boolean isSyncTimeWithHost() {
        return this.syncTimeWithHost;
    }

    public void setSyncTimeWithHost(Boolean syncTimeWithHost) {
        this.syncTimeWithHost = syncTimeWithHost;
    }
}
