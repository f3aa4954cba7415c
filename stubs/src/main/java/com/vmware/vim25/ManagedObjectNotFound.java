// Stand-in for the vSphere SDK fault ManagedObjectNotFound.
package com.vmware.vim25;

public class ManagedObjectNotFound extends RuntimeFault {
    private static final long serialVersionUID = 1L;

    public ManagedObjectNotFound() {
    }

    public ManagedObjectNotFound(String message) {
        super(message);
    }
}
