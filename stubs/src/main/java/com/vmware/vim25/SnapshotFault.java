// Stand-in for the vSphere SDK fault SnapshotFault.
package com.vmware.vim25;

public class SnapshotFault extends VimFault {
    private static final long serialVersionUID = 1L;

    public SnapshotFault() {
    }

    public SnapshotFault(String message) {
        super(message);
    }
}
