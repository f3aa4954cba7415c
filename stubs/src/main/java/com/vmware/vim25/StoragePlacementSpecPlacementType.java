// Stand-in for the vSphere SDK enumeration StoragePlacementSpecPlacementType.
package com.vmware.vim25;

public enum StoragePlacementSpecPlacementType {
    CREATE("create"),
    RECONFIGURE("reconfigure");

    private final String val;

    StoragePlacementSpecPlacementType(String val) {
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
