// Stand-in for the vSphere SDK fault RuntimeFault.
package com.vmware.vim25;

public class RuntimeFault extends MethodFault {
    private static final long serialVersionUID = 1L;

    public RuntimeFault() {
    }

    public RuntimeFault(String message) {
        super(message);
    }
}
