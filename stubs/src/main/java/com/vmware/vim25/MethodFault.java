// Stand-in for the vSphere SDK fault MethodFault.
package com.vmware.vim25;

public class MethodFault extends java.rmi.RemoteException {
    private static final long serialVersionUID = 1L;

    public MethodFault() {
    }

    public MethodFault(String message) {
        super(message);
    }
}
