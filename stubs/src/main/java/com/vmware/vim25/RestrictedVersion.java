// Stand-in for the vSphere SDK fault RestrictedVersion.
package com.vmware.vim25;

public class RestrictedVersion extends RuntimeFault {
    private static final long serialVersionUID = 1L;

    public RestrictedVersion() {
    }

    public RestrictedVersion(String message) {
        super(message);
    }
}
