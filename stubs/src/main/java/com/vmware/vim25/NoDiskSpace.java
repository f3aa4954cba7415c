// Stand-in for the vSphere SDK fault NoDiskSpace.
package com.vmware.vim25;

public class NoDiskSpace extends FileFault {
    private static final long serialVersionUID = 1L;

    public NoDiskSpace() {
    }

    public NoDiskSpace(String message) {
        super(message);
    }
}
