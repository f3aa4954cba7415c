// Stand-in for the vSphere SDK fault LimitExceeded.
package com.vmware.vim25;

public class LimitExceeded extends VimFault {
    private static final long serialVersionUID = 1L;

    public LimitExceeded() {
    }

    public LimitExceeded(String message) {
        super(message);
    }
}
