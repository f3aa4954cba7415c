// Stand-in for the vSphere SDK fault GenericVmConfigFault.
package com.vmware.vim25;

public class GenericVmConfigFault extends VmConfigFault {
    private static final long serialVersionUID = 1L;

    public GenericVmConfigFault() {
    }

    public GenericVmConfigFault(String message) {
        super(message);
    }
}
