// Stand-in for the vSphere SDK fault TooManySnapshotLevels.
package com.vmware.vim25;

public class TooManySnapshotLevels extends SnapshotFault {
    private static final long serialVersionUID = 1L;

    public TooManySnapshotLevels() {
    }

    public TooManySnapshotLevels(String message) {
        super(message);
    }
}
