// Stand-in for the vSphere SDK fault ResourceInUse.
package com.vmware.vim25;

public class ResourceInUse extends VimFault {
    private static final long serialVersionUID = 1L;

    public ResourceInUse() {
    }

    public ResourceInUse(String message) {
        super(message);
    }
}
