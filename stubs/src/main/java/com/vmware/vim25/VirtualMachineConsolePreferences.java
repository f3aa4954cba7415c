// Stand-in for the vSphere SDK data object VirtualMachineConsolePreferences (a plain class).
package com.vmware.vim25;

public class VirtualMachineConsolePreferences extends DynamicData {
    public Boolean powerOnWhenOpened;

    public Boolean isPowerOnWhenOpened() {
        return this.powerOnWhenOpened;
    }

    public void setPowerOnWhenOpened(Boolean powerOnWhenOpened) {
        this.powerOnWhenOpened = powerOnWhenOpened;
    }

    public Boolean enterFullScreenOnPowerOn;

    public Boolean isEnterFullScreenOnPowerOn() {
        return this.enterFullScreenOnPowerOn;
    }

    public void setEnterFullScreenOnPowerOn(Boolean enterFullScreenOnPowerOn) {
        this.enterFullScreenOnPowerOn = enterFullScreenOnPowerOn;
    }

    public Boolean closeOnPowerOffOrSuspend;

    public Boolean isCloseOnPowerOffOrSuspend() {
        return this.closeOnPowerOffOrSuspend;
    }

    public void setCloseOnPowerOffOrSuspend(Boolean closeOnPowerOffOrSuspend) {
        this.closeOnPowerOffOrSuspend = closeOnPowerOffOrSuspend;
    }
}
