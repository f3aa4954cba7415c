// Stand-in for the vSphere SDK data object VirtualMachineRuntimeInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineRuntimeInfo extends DynamicData {
    public ManagedObjectReference host;

    public ManagedObjectReference getHost() {
        return this.host;
    }

    public void setHost(ManagedObjectReference host) {
        this.host = host;
    }

    public String connectionState;

    public String getConnectionState() {
        return this.connectionState;
    }

    public void setConnectionState(String connectionState) {
        this.connectionState = connectionState;
    }

    public VirtualMachinePowerState powerState;

    public VirtualMachinePowerState getPowerState() {
        return this.powerState;
    }

    public void setPowerState(VirtualMachinePowerState powerState) {
        this.powerState = powerState;
    }
}
