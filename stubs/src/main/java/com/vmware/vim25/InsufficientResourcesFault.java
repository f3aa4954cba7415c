// Stand-in for the vSphere SDK fault InsufficientResourcesFault.
package com.vmware.vim25;

public class InsufficientResourcesFault extends VimFault {
    private static final long serialVersionUID = 1L;

    public InsufficientResourcesFault() {
    }

    public InsufficientResourcesFault(String message) {
        super(message);
    }
}
