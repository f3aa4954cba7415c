// Stand-in for the vSphere SDK data object LatencySensitivity (a plain class).
package com.vmware.vim25;

public class LatencySensitivity extends DynamicData {
    public LatencySensitivitySensitivityLevel level;

    public LatencySensitivitySensitivityLevel getLevel() {
        return this.level;
    }

    public void setLevel(LatencySensitivitySensitivityLevel level) {
        this.level = level;
    }

    public Integer sensitivity;

    public Integer getSensitivity() {
        return this.sensitivity;
    }

    public void setSensitivity(Integer sensitivity) {
        this.sensitivity = sensitivity;
    }
}
