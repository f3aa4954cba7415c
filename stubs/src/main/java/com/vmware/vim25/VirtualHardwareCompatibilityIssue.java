// Stand-in for the vSphere SDK fault VirtualHardwareCompatibilityIssue.
package com.vmware.vim25;

public class VirtualHardwareCompatibilityIssue extends VmConfigFault {
    private static final long serialVersionUID = 1L;

    public VirtualHardwareCompatibilityIssue() {
    }

    public VirtualHardwareCompatibilityIssue(String message) {
        super(message);
    }
}
