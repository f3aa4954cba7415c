// Stand-in for the vSphere SDK fault HostAccessRestrictedToManagementServer.
package com.vmware.vim25;

public class HostAccessRestrictedToManagementServer extends NotSupported {
    private static final long serialVersionUID = 1L;

    public HostAccessRestrictedToManagementServer() {
    }

    public HostAccessRestrictedToManagementServer(String message) {
        super(message);
    }
}
