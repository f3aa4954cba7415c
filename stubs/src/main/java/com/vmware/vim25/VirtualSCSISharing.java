// Stand-in for the vSphere SDK enumeration VirtualSCSISharing.
package com.vmware.vim25;

public enum VirtualSCSISharing {
    NO_SHARING("noSharing"),
    VIRTUAL_SHARING("virtualSharing"),
    PHYSICAL_SHARING("physicalSharing");

    private final String val;

    VirtualSCSISharing(String val) {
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
