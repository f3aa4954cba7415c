// Stand-in for the vSphere SDK fault FileLocked.
package com.vmware.vim25;

public class FileLocked extends FileFault {
    private static final long serialVersionUID = 1L;

    public FileLocked() {
    }

    public FileLocked(String message) {
        super(message);
    }
}
