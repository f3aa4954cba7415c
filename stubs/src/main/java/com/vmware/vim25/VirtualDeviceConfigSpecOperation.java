// Stand-in for the vSphere SDK enumeration VirtualDeviceConfigSpecOperation.
package com.vmware.vim25;

public enum VirtualDeviceConfigSpecOperation {
    ADD("add"),
    REMOVE("remove"),
    EDIT("edit");

    private final String val;

    VirtualDeviceConfigSpecOperation(String val) {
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
