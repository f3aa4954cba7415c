// Stand-in for the vSphere SDK data object NetworkSummary (a plain class).
package com.vmware.vim25;

public class NetworkSummary extends DynamicData {
    public ManagedObjectReference network;

    public ManagedObjectReference getNetwork() {
        return this.network;
    }

    public void setNetwork(ManagedObjectReference network) {
        this.network = network;
    }

    public String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
