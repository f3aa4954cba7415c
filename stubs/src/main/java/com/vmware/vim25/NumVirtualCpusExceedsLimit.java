// Stand-in for the vSphere SDK fault NumVirtualCpusExceedsLimit.
package com.vmware.vim25;

public class NumVirtualCpusExceedsLimit extends InsufficientResourcesFault {
    private static final long serialVersionUID = 1L;

    public NumVirtualCpusExceedsLimit() {
    }

    public NumVirtualCpusExceedsLimit(String message) {
        super(message);
    }
}
