// Stand-in for the vSphere SDK enumeration VirtualMachineToolsStatus.
package com.vmware.vim25;

public enum VirtualMachineToolsStatus {
    TOOLS_NOT_INSTALLED("toolsNotInstalled"),
    TOOLS_NOT_RUNNING("toolsNotRunning"),
    TOOLS_OLD("toolsOld"),
    TOOLS_OK("toolsOk");

    private final String val;

    VirtualMachineToolsStatus(String val) {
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
