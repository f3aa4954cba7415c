// Stand-in for the vSphere SDK fault HostCommunication.
package com.vmware.vim25;

public class HostCommunication extends RuntimeFault {
    private static final long serialVersionUID = 1L;

    public HostCommunication() {
    }

    public HostCommunication(String message) {
        super(message);
    }
}
