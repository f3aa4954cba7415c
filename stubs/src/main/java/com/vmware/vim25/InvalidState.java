// Stand-in for the vSphere SDK fault InvalidState.
package com.vmware.vim25;

public class InvalidState extends VimFault {
    private static final long serialVersionUID = 1L;

    public InvalidState() {
    }

    public InvalidState(String message) {
        super(message);
    }
}
