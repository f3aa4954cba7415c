// Stand-in for the vSphere SDK fault FileTooLarge.
package com.vmware.vim25;

public class FileTooLarge extends FileFault {
    private static final long serialVersionUID = 1L;

    public FileTooLarge() {
    }

    public FileTooLarge(String message) {
        super(message);
    }
}
