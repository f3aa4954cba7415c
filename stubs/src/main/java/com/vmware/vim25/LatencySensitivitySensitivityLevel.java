// Stand-in for the vSphere SDK enumeration LatencySensitivitySensitivityLevel.
package com.vmware.vim25;

public enum LatencySensitivitySensitivityLevel {
    LOW("low"),
    NORMAL("normal"),
    MEDIUM("medium"),
    HIGH("high"),
    CUSTOM("custom");

    private final String val;

    LatencySensitivitySensitivityLevel(String val) {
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
