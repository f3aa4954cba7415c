// Stand-in for the vSphere SDK fault FileAlreadyExists.
package com.vmware.vim25;

public class FileAlreadyExists extends FileFault {
    private static final long serialVersionUID = 1L;

    public FileAlreadyExists() {
    }

    public FileAlreadyExists(String message) {
        super(message);
    }
}
