// Stand-in for the vSphere SDK data object VirtualSerialPort (a plain class).
package com.vmware.vim25;

public class VirtualSerialPort extends VirtualDevice {
    public boolean yieldOnPoll;

    public boolean isYieldOnPoll() {
        return this.yieldOnPoll;
    }

    public void setYieldOnPoll(boolean yieldOnPoll) {
        this.yieldOnPoll = yieldOnPoll;
    }
}
