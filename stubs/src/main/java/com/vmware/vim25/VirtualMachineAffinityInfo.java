// Stand-in for the vSphere SDK data object VirtualMachineAffinityInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineAffinityInfo extends DynamicData {
    public int[] affinitySet;

    public int[] getAffinitySet() {
        return this.affinitySet;
    }

    public void setAffinitySet(int[] affinitySet) {
        this.affinitySet = affinitySet;
    }
}
