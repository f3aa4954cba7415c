// Stand-in for the vSphere SDK fault VmConfigFault.
package com.vmware.vim25;

public class VmConfigFault extends VimFault {
    private static final long serialVersionUID = 1L;

    public VmConfigFault() {
    }

    public VmConfigFault(String message) {
        super(message);
    }
}
