// Stand-in for the vSphere SDK fault MemorySnapshotOnIndependentDisk.
package com.vmware.vim25;

public class MemorySnapshotOnIndependentDisk extends SnapshotFault {
    private static final long serialVersionUID = 1L;

    public MemorySnapshotOnIndependentDisk() {
    }

    public MemorySnapshotOnIndependentDisk(String message) {
        super(message);
    }
}
