// Stand-in for the vSphere SDK fault SnapshotLocked.
package com.vmware.vim25;

public class SnapshotLocked extends SnapshotFault {
    private static final long serialVersionUID = 1L;

    public SnapshotLocked() {
    }

    public SnapshotLocked(String message) {
        super(message);
    }
}
