// Stand-in for the vSphere SDK enumeration ObjectUpdateKind.
package com.vmware.vim25;

public enum ObjectUpdateKind {
    MODIFY("modify"),
    ENTER("enter");

    private final String val;

    ObjectUpdateKind(String val) {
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
