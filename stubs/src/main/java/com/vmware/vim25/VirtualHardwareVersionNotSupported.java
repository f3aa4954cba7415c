// Stand-in for the vSphere SDK fault VirtualHardwareVersionNotSupported.
package com.vmware.vim25;

public class VirtualHardwareVersionNotSupported extends VirtualHardwareCompatibilityIssue {
    private static final long serialVersionUID = 1L;

    public VirtualHardwareVersionNotSupported() {
    }

    public VirtualHardwareVersionNotSupported(String message) {
        super(message);
    }
}
