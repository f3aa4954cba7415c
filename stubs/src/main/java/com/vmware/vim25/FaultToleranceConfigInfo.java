// Stand-in for the vSphere SDK data object FaultToleranceConfigInfo (a plain class).
package com.vmware.vim25;

public class FaultToleranceConfigInfo extends DynamicData {
    public int role;

    public int getRole() {
        return this.role;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
