// Stand-in for the vSphere SDK fault MultipleSnapshotsNotSupported.
package com.vmware.vim25;

public class MultipleSnapshotsNotSupported extends SnapshotFault {
    private static final long serialVersionUID = 1L;

    public MultipleSnapshotsNotSupported() {
    }

    public MultipleSnapshotsNotSupported(String message) {
        super(message);
    }
}
