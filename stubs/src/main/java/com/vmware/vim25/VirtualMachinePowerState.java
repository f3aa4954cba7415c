// Stand-in for the vSphere SDK enumeration VirtualMachinePowerState.
package com.vmware.vim25;

public enum VirtualMachinePowerState {
    POWERED_OFF("poweredOff"),
    POWERED_ON("poweredOn"),
    SUSPENDED("suspended");

    private final String val;

    VirtualMachinePowerState(String val) {
        this.val = val;
    }

    public String value() {
        return this.val;
    }

    @Override
    public String toString() {
        return this.val;
    }
}
