// Stand-in for the vSphere SDK fault Timedout.
package com.vmware.vim25;

public class Timedout extends VimFault {
    private static final long serialVersionUID = 1L;

    public Timedout() {
    }

    public Timedout(String message) {
        super(message);
    }
}
