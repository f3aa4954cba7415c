// Stand-in for the vSphere SDK data object HostInternetScsiHbaParamValue (a plain class).
package com.vmware.vim25;

public class HostInternetScsiHbaParamValue extends OptionValue {
    public Boolean isInherited;

    public Boolean isIsInherited() {
        return this.isInherited;
    }

    public void setIsInherited(Boolean isInherited) {
        this.isInherited = isInherited;
    }
}
