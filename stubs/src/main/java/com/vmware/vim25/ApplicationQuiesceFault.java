// Stand-in for the vSphere SDK fault ApplicationQuiesceFault.
package com.vmware.vim25;

public class ApplicationQuiesceFault extends SnapshotFault {
    private static final long serialVersionUID = 1L;

    public ApplicationQuiesceFault() {
    }

    public ApplicationQuiesceFault(String message) {
        super(message);
    }
}
