// Stand-in for the vSphere SDK enumeration VirtualDiskMode.
package com.vmware.vim25;

public enum VirtualDiskMode {
    PERSISTENT("persistent"),
    NONPERSISTENT("nonpersistent"),
    UNDOABLE("undoable"),
    INDEPENDENT_PERSISTENT("independent_persistent"),
    INDEPENDENT_NONPERSISTENT("independent_nonpersistent"),
    APPEND("append");

    private final String val;

    VirtualDiskMode(String val) {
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
