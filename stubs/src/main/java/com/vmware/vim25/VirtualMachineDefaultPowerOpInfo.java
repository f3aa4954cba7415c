// Stand-in for the vSphere SDK data object VirtualMachineDefaultPowerOpInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineDefaultPowerOpInfo extends DynamicData {
    public String powerOffType;

    public String getPowerOffType() {
        return this.powerOffType;
    }

    public void setPowerOffType(String powerOffType) {
        this.powerOffType = powerOffType;
    }

    public String suspendType;

    public String getSuspendType() {
        return this.suspendType;
    }

    public void setSuspendType(String suspendType) {
        this.suspendType = suspendType;
    }

    public String resetType;

    public String getResetType() {
        return this.resetType;
    }

    public void setResetType(String resetType) {
        this.resetType = resetType;
    }

    public String defaultPowerOffType;

    public String getDefaultPowerOffType() {
        return this.defaultPowerOffType;
    }

    public void setDefaultPowerOffType(String defaultPowerOffType) {
        this.defaultPowerOffType = defaultPowerOffType;
    }

    public String defaultSuspendType;

    public String getDefaultSuspendType() {
        return this.defaultSuspendType;
    }

    public void setDefaultSuspendType(String defaultSuspendType) {
        this.defaultSuspendType = defaultSuspendType;
    }

    public String defaultResetType;

    public String getDefaultResetType() {
        return this.defaultResetType;
    }

    public void setDefaultResetType(String defaultResetType) {
        this.defaultResetType = defaultResetType;
    }

    public String standbyAction;

    public String getStandbyAction() {
        return this.standbyAction;
    }

    public void setStandbyAction(String standbyAction) {
        this.standbyAction = standbyAction;
    }
}
