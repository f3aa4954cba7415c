// Stand-in for the vSphere SDK fault NotSupported.
package com.vmware.vim25;

public class NotSupported extends RuntimeFault {
    private static final long serialVersionUID = 1L;

    public NotSupported() {
    }

    public NotSupported(String message) {
        super(message);
    }
}
