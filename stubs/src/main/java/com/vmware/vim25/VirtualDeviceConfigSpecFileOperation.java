// Stand-in for the vSphere SDK enumeration VirtualDeviceConfigSpecFileOperation.
package com.vmware.vim25;

public enum VirtualDeviceConfigSpecFileOperation {
    CREATE("create"),
    DESTROY("destroy");

    private final String val;

    VirtualDeviceConfigSpecFileOperation(String val) {
        this.val = val;
    }

    public String value() {
        return this.val;
    }

    @Override
    public String toString() {
        return this.val;
    }
}
