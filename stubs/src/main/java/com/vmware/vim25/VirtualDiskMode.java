// Stand-in for the vSphere SDK enumeration VirtualDiskMode.
package com.vmware.vim25;

public enum VirtualDiskMode {
    PERSISTENT("persistent");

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
