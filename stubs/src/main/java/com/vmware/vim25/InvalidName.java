// Stand-in for the vSphere SDK fault InvalidName.
package com.vmware.vim25;

public class InvalidName extends VimFault {
    private static final long serialVersionUID = 1L;

    public InvalidName() {
    }

    public InvalidName(String message) {
        super(message);
    }
}
