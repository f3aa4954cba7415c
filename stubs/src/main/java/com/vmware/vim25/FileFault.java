// Stand-in for the vSphere SDK fault FileFault.
package com.vmware.vim25;

public class FileFault extends VimFault {
    private static final long serialVersionUID = 1L;

    public FileFault() {
    }

    public FileFault(String message) {
        super(message);
    }

    public String file;

    public String getFile() {
        return this.file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
