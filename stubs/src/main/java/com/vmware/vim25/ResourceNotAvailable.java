// Stand-in for the vSphere SDK fault ResourceNotAvailable.
package com.vmware.vim25;

public class ResourceNotAvailable extends VimFault {
    private static final long serialVersionUID = 1L;

    public ResourceNotAvailable() {
    }

    public ResourceNotAvailable(String message) {
        super(message);
    }
}
