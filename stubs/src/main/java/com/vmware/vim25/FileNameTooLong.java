// Stand-in for the vSphere SDK fault FileNameTooLong.
package com.vmware.vim25;

public class FileNameTooLong extends FileFault {
    private static final long serialVersionUID = 1L;

    public FileNameTooLong() {
    }

    public FileNameTooLong(String message) {
        super(message);
    }
}
