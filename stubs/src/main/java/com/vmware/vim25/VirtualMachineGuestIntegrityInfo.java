// Stand-in for the vSphere SDK data object VirtualMachineGuestIntegrityInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineGuestIntegrityInfo extends DynamicData {
    public Boolean enabled;

    public Boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
