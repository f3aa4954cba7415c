// Stand-in for the vSphere SDK fault InvalidArgument.
package com.vmware.vim25;

public class InvalidArgument extends RuntimeFault {
    private static final long serialVersionUID = 1L;

    public InvalidArgument() {
    }

    public InvalidArgument(String message) {
        super(message);
    }
}
