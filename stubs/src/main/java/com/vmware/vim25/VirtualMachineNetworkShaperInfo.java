// Stand-in for the vSphere SDK data object VirtualMachineNetworkShaperInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineNetworkShaperInfo extends DynamicData {
    public Boolean enabled;

    public Boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Long peakBps;

    public Long getPeakBps() {
        return this.peakBps;
    }

    public void setPeakBps(Long peakBps) {
        this.peakBps = peakBps;
    }

    public Long averageBps;

    public Long getAverageBps() {
        return this.averageBps;
    }

    public void setAverageBps(Long averageBps) {
        this.averageBps = averageBps;
    }

    public Long burstSize;

    public Long getBurstSize() {
        return this.burstSize;
    }

    public void setBurstSize(Long burstSize) {
        this.burstSize = burstSize;
    }
}
