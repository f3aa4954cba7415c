// Stand-in for the vSphere SDK enumeration ArrayUpdateOperation.
package com.vmware.vim25;

public enum ArrayUpdateOperation {
    ADD("add");

    private final String val;

    ArrayUpdateOperation(String val) {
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
