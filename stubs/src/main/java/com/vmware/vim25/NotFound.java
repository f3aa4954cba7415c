// Stand-in for the vSphere SDK fault NotFound.
package com.vmware.vim25;

public class NotFound extends VimFault {
    private static final long serialVersionUID = 1L;

    public NotFound() {
    }

    public NotFound(String message) {
        super(message);
    }
}
