// Stand-in for the vSphere SDK fault VimFault.
package com.vmware.vim25;

public class VimFault extends MethodFault {
    private static final long serialVersionUID = 1L;

    public VimFault() {
    }

    public VimFault(String message) {
        super(message);
    }
}
