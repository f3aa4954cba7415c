// Stand-in for the vSphere SDK enumeration SharesLevel.
package com.vmware.vim25;

public enum SharesLevel {
    LOW("low"),
    NORMAL("normal"),
    HIGH("high"),
    CUSTOM("custom");

    private final String val;

    SharesLevel(String val) {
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
