// Stand-in for the vSphere SDK fault VmFaultToleranceIssue.
package com.vmware.vim25;

public class VmFaultToleranceIssue extends VimFault {
    private static final long serialVersionUID = 1L;

    public VmFaultToleranceIssue() {
    }

    public VmFaultToleranceIssue(String message) {
        super(message);
    }
}
