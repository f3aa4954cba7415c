// Stand-in for the vSphere SDK fault SnapshotNoChange.
package com.vmware.vim25;

public class SnapshotNoChange extends SnapshotFault {
    private static final long serialVersionUID = 1L;

    public SnapshotNoChange() {
    }

    public SnapshotNoChange(String message) {
        super(message);
    }
}
