// Stand-in for the vSphere SDK fault FilesystemQuiesceFault.
package com.vmware.vim25;

public class FilesystemQuiesceFault extends SnapshotFault {
    private static final long serialVersionUID = 1L;

    public FilesystemQuiesceFault() {
    }

    public FilesystemQuiesceFault(String message) {
        super(message);
    }
}
