// Stand-in for the vSphere SDK data object VirtualMachineFlagInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineFlagInfo extends DynamicData {
    public Boolean disableAcceleration;

    public Boolean isDisableAcceleration() {
        return this.disableAcceleration;
    }

    public void setDisableAcceleration(Boolean disableAcceleration) {
        this.disableAcceleration = disableAcceleration;
    }

    public Boolean enableLogging;

    public Boolean isEnableLogging() {
        return this.enableLogging;
    }

    public void setEnableLogging(Boolean enableLogging) {
        this.enableLogging = enableLogging;
    }

    public Boolean useToe;

    public Boolean isUseToe() {
        return this.useToe;
    }

    public void setUseToe(Boolean useToe) {
        this.useToe = useToe;
    }

    public Boolean runWithDebugInfo;

    public Boolean isRunWithDebugInfo() {
        return this.runWithDebugInfo;
    }

    public void setRunWithDebugInfo(Boolean runWithDebugInfo) {
        this.runWithDebugInfo = runWithDebugInfo;
    }

    public String monitorType;

    public String getMonitorType() {
        return this.monitorType;
    }

    public void setMonitorType(String monitorType) {
        this.monitorType = monitorType;
    }

    public String htSharing;

    public String getHtSharing() {
        return this.htSharing;
    }

    public void setHtSharing(String htSharing) {
        this.htSharing = htSharing;
    }

    public Boolean snapshotDisabled;

    public Boolean isSnapshotDisabled() {
        return this.snapshotDisabled;
    }

    public void setSnapshotDisabled(Boolean snapshotDisabled) {
        this.snapshotDisabled = snapshotDisabled;
    }

    public Boolean snapshotLocked;

    public Boolean isSnapshotLocked() {
        return this.snapshotLocked;
    }

    public void setSnapshotLocked(Boolean snapshotLocked) {
        this.snapshotLocked = snapshotLocked;
    }

    public Boolean diskUuidEnabled;

    public Boolean isDiskUuidEnabled() {
        return this.diskUuidEnabled;
    }

    public void setDiskUuidEnabled(Boolean diskUuidEnabled) {
        this.diskUuidEnabled = diskUuidEnabled;
    }

    public String virtualMmuUsage;

    public String getVirtualMmuUsage() {
        return this.virtualMmuUsage;
    }

    public void setVirtualMmuUsage(String virtualMmuUsage) {
        this.virtualMmuUsage = virtualMmuUsage;
    }

    public String virtualExecUsage;

    public String getVirtualExecUsage() {
        return this.virtualExecUsage;
    }

    public void setVirtualExecUsage(String virtualExecUsage) {
        this.virtualExecUsage = virtualExecUsage;
    }

    public String snapshotPowerOffBehavior;

    public String getSnapshotPowerOffBehavior() {
        return this.snapshotPowerOffBehavior;
    }

    public void setSnapshotPowerOffBehavior(String snapshotPowerOffBehavior) {
        this.snapshotPowerOffBehavior = snapshotPowerOffBehavior;
    }

    public Boolean recordReplayEnabled;

    public Boolean isRecordReplayEnabled() {
        return this.recordReplayEnabled;
    }

    public void setRecordReplayEnabled(Boolean recordReplayEnabled) {
        this.recordReplayEnabled = recordReplayEnabled;
    }

    public String faultToleranceType;

    public String getFaultToleranceType() {
        return this.faultToleranceType;
    }

    public void setFaultToleranceType(String faultToleranceType) {
        this.faultToleranceType = faultToleranceType;
    }

    public Boolean cbrcCacheEnabled;

    public Boolean isCbrcCacheEnabled() {
        return this.cbrcCacheEnabled;
    }

    public void setCbrcCacheEnabled(Boolean cbrcCacheEnabled) {
        this.cbrcCacheEnabled = cbrcCacheEnabled;
    }

    public Boolean vvtdEnabled;

    public Boolean isVvtdEnabled() {
        return this.vvtdEnabled;
    }

    public void setVvtdEnabled(Boolean vvtdEnabled) {
        this.vvtdEnabled = vvtdEnabled;
    }

    public Boolean vbsEnabled;

    public Boolean isVbsEnabled() {
        return this.vbsEnabled;
    }

    public void setVbsEnabled(Boolean vbsEnabled) {
        this.vbsEnabled = vbsEnabled;
    }
}
