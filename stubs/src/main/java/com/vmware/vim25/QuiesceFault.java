// Stand-in for the vSphere SDK fault QuiesceFault.
package com.vmware.vim25;

public class QuiesceFault extends SnapshotFault {
    private static final long serialVersionUID = 1L;

    public QuiesceFault() {
    }

    public QuiesceFault(String message) {
        super(message);
    }
}
