// Stand-in for the vSphere SDK fault InvalidOperationOnSecondaryVm.
package com.vmware.vim25;

public class InvalidOperationOnSecondaryVm extends VmFaultToleranceIssue {
    private static final long serialVersionUID = 1L;

    public InvalidOperationOnSecondaryVm() {
    }

    public InvalidOperationOnSecondaryVm(String message) {
        super(message);
    }
}
